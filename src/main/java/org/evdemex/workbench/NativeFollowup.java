/*
 * Backs three bridge calls about a follow-up call to a number. followupCall dials it.
 * followupRecording searches the media store for the recorder's file of that call between the
 * page's start and end times. pickFollowupRecording lets the user pick an audio file whose name
 * must match the number. The page never gets a content URI: serve stores it under a random key and
 * returns a URL with that key, and open maps the key back to a stream. Missing permissions wait in
 * PermissionWait, and the picker answers through result; media work runs on one worker thread.
 */
package org.evdemex.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Follow-up calls placed from the page, and the phone recorder's file of each call. */
final class NativeFollowup {
  /**
   * Request codes checked by permissionResult and result; they are kept apart from the 201–203 and
   * 401–402 codes of the other bridge classes.
   */
  private static final int PICK_REQUEST = 301, CALL_PERMISSION = 302, AUDIO_PERMISSION = 303;
  /** What reading the media store's audio takes; NativeCallTest asks for it too. */
  static final String READ_AUDIO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
  private final MainActivity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  // Recordings this run answered with, by the random key of their URL.
  private final Map<String, Uri> recordings = new ConcurrentHashMap<>();
  private final NativeMedia.PermissionWait permissions;
  // The call waiting for the picker, and its number.
  private String pickId, pickPhone;
  NativeFollowup(MainActivity activity) { this.activity = activity; permissions = new NativeMedia.PermissionWait(activity); }

  /**
   * Filter for newestAudio: name is the display name, size is in bytes and modifiedMs is the
   * modification time in milliseconds.
   */
  interface Accept { boolean test(String name, long size, long modifiedMs); }
  /**
   * The newest audio entry of the media store that accept takes, as {name, size, uri}, or null.
   * NativeCallTest looks its recordings up here too.
   */
  static JSONObject newestAudio(ContentResolver resolver, Accept accept) throws Exception {
    // Rows come back unsorted, so every row is scanned. Starting at Long.MIN_VALUE lets the first
    // accepted row win.
    JSONObject newest = null; long newestTime = Long.MIN_VALUE;
    try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
      while (rows != null && rows.moveToNext()) {
        // DATE_MODIFIED is in seconds and is scaled to milliseconds before accept sees it, so 1500
        // becomes 1500000.
        String name = rows.getString(1); long size = rows.getLong(2), modified = rows.getLong(3) * 1000;
        // The time test runs first, so accept is asked only about rows newer than the best so far.
        // An older row that accept would take is never offered to it.
        if (modified > newestTime && accept.test(name, size, modified)) { newestTime = modified;
          // The item's content URI is the collection URI with the row's _ID appended as a path
          // segment.
          newest = new JSONObject().put("name", name).put("size", size).put("uri", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(rows.getString(0)).toString()); }
      }
    }
    return newest;
  }
  /** Keeps the entry's URI under a new key and hands the page {name, size, url} instead. */
  static JSONObject serve(Map<String, Uri> served, String path, JSONObject entry) throws JSONException {
    // remove takes the uri out of the entry, so the object returned holds name, size and url but
    // never the content URI. Every call makes a new key, so serving one file twice gives two
    // different URLs, and path becomes the prefix in front of the key.
    String key = UUID.randomUUID().toString(); served.put(key, Uri.parse((String) entry.remove("uri")));
    return entry.put("url", "https://workbench.example/" + path + key);
  }
  static InputStream open(ContentResolver resolver, Map<String, Uri> served, String key) throws Exception {
    // Only keys handed out by serve and not yet cleared are found; any other key is rejected
    // before the resolver is used.
    Uri uri = served.get(key); if (uri == null) throw new IllegalArgumentException("录音不存在");
    return resolver.openInputStream(uri);
  }
  InputStream open(String key) throws Exception { return open(activity.getContentResolver(), recordings, key); }

  boolean request(String id, String name, String payload) {
    if (!name.equals("followupCall") && !name.equals("followupRecording") && !name.equals("pickFollowupRecording")) return false;
    try {
      JSONObject input = new JSONObject(payload); String phone = input.getString("phone");
      // All three calls need a number that CallRecordingMatch.number does not reduce to empty. An
      // unusable number is rejected before any permission is asked or activity started.
      if (CallRecordingMatch.number(phone).isEmpty()) throw new IllegalArgumentException("电话号码无效");
      if (name.equals("followupCall")) {
        if (!permissions.granted(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION, id, name, input)) return true;
        // The raw phone from the payload is dialled, without normalizing.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null)));
        // startedAt is taken just after the dialer starts. followupRecording later reads its own
        // startedAt and endedAt from its payload.
        activity.reply(id, new JSONObject().put("startedAt", System.currentTimeMillis()), null);
      } else if (name.equals("followupRecording")) {
        if (!permissions.granted(new String[]{READ_AUDIO}, AUDIO_PERMISSION, id, name, input)) return true;
        // Read before the task is queued, so a missing field fails at once with the
        // invalid-request message instead of on the worker.
        long startedAt = input.getLong("startedAt"), endedAt = input.getLong("endedAt");
        worker.execute(() -> { try {
          // CallRecordingMatch.matches judges file name, phone, time and size together; the newest
          // file it accepts is served.
          JSONObject found = newestAudio(activity.getContentResolver(), (file, size, modified) -> CallRecordingMatch.matches(file, phone, modified, size, startedAt, endedAt));
          if (found == null) throw new IllegalStateException("没有找到本次通话的录音，请确认已开启通话录音，或手动选择录音文件");
          activity.reply(id, serve(recordings, "__followup_audio/", found), null);
        } catch (Exception error) { activity.reply(id, null, message(error)); } });
      } else {
        // The picker needs no permission here. pickId and pickPhone are set only after the picker
        // starts, so a failed start leaves any earlier waiting pick as it was.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_REQUEST);
        pickId = id; pickPhone = phone;
      }
    } catch (Exception error) { activity.reply(id, null, message(error)); }
    return true;
  }
  boolean permissionResult(int request, int[] grants) {
    if (request != CALL_PERMISSION && request != AUDIO_PERMISSION) return false;
    permissions.answer(NativeMedia.PermissionWait.all(grants), request == CALL_PERMISSION ? "未获得拨打电话权限" : "未获得读取录音权限，无法查找通话录音", this::request);
    return true;
  }
  boolean result(int request, int result, Intent data) {
    if (request != PICK_REQUEST) return false;
    // pickId is cleared first, so a second result for the same pick is claimed but not answered. A
    // result with no waiting id is also claimed and dropped.
    String id = pickId, phone = pickPhone; pickId = null; if (id == null) return true;
    // A cancel, an intent with no data and data without a URI all end in the same not-selected
    // error.
    Uri picked = result == Activity.RESULT_OK && data != null ? data.getData() : null;
    if (picked == null) { activity.reply(id, null, "未选择录音文件"); return true; }
    worker.execute(() -> {
      try (Cursor row = activity.getContentResolver().query(picked, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
        // A picked file is accepted only when phoneMatches finds the number in its display name.
        // Unlike the media store search, time and size are not checked.
        if (row == null || !row.moveToFirst() || !CallRecordingMatch.phoneMatches(row.getString(0), phone)) throw new IllegalStateException("所选文件不是该号码的通话录音");
        activity.reply(id, serve(recordings, "__followup_audio/", new JSONObject().put("name", row.getString(0)).put("size", row.getLong(1)).put("uri", picked.toString())), null);
      } catch (Exception error) { activity.reply(id, null, message(error)); }
    });
    return true;
  }
  /**
   * Turns a failure into page text. No handling app, a JSON problem or a message-less exception
   * get fixed texts; any other exception passes its own message through. NativeCallTest uses it
   * too.
   */
  static String message(Exception error) { return error instanceof ActivityNotFoundException ? "没有找到可用的应用" : error instanceof JSONException || error.getMessage() == null ? "请求内容无效" : error.getMessage(); }
  /**
   * shutdownNow interrupts a lookup in progress, and clearing the map makes open reject all served
   * keys.
   */
  void close() { worker.shutdownNow(); recordings.clear(); }
}
