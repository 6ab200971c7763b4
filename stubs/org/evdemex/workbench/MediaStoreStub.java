package org.evdemex.workbench;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's media store (authority "media"), registered by a run with
 * Robolectric.setupContentProvider: each inserted entry is a real file in a temporary folder.
 */
public final class MediaStoreStub extends ContentProvider {
  private final Map<Long, ContentValues> rows = new TreeMap<>();
  private File folder;
  private long next;

  @Override public boolean onCreate() {
    try { folder = Files.createTempDirectory("media-store").toFile(); return true; } catch (IOException error) { throw new IllegalStateException(error); }
  }
  private synchronized ContentValues row(Uri uri) { try { return rows.get(ContentUris.parseId(uri)); } catch (RuntimeException notAnEntry) { return null; } }
  private File file(Uri uri) { return new File(folder, Long.toString(ContentUris.parseId(uri))); }

  @Override public synchronized Uri insert(Uri collection, ContentValues values) {
    long id = ++next; ContentValues row = new ContentValues(values);
    row.put(MediaStore.MediaColumns._ID, id); row.put("collection", collection.getPathSegments().get(1)); rows.put(id, row);
    try { new File(folder, Long.toString(id)).createNewFile(); } catch (IOException error) { return null; }
    return ContentUris.withAppendedId(collection, id);
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (row(uri) == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }
  @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    ContentValues row = row(uri); if (row == null) return 0;
    // Only IS_PENDING is applied here and every other column passed to update is ignored, unlike
    // the real media store, which writes the given columns.
    if (values.containsKey(MediaStore.MediaColumns.IS_PENDING)) row.put(MediaStore.MediaColumns.IS_PENDING, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    return 1;
  }
  @Override public synchronized int delete(Uri uri, String selection, String[] arguments) {
    if (row(uri) == null) return 0;
    file(uri).delete(); rows.remove(ContentUris.parseId(uri)); return 1;
  }
  /** An entry, or the entries of a collection that are not pending, as a real media store lists them. */
  @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    // selection and its arguments are ignored here, unlike the real media store, which filters
    // rows by them.
    MatrixCursor cursor = new MatrixCursor(projection);
    ContentValues single = row(uri);
    for (ContentValues row : rows.values()) {
      if (single != null ? row != single : !row.getAsString("collection").equals(uri.getPathSegments().get(1)) || Integer.valueOf(1).equals(row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) continue;
      File file = new File(folder, row.getAsString(MediaStore.MediaColumns._ID));
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) values[i] = projection[i].equals(MediaStore.MediaColumns.SIZE) ? file.length()
          : projection[i].equals(MediaStore.MediaColumns.DATE_MODIFIED) && !row.containsKey(projection[i]) ? file.lastModified() / 1000 : row.get(projection[i]);
      cursor.addRow(values);
    }
    return cursor;
  }
  @Override public String getType(Uri uri) { ContentValues row = row(uri); return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
}
