package org.evdemex.workbench;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The app as the README starts it: MainActivity launched under Robolectric with the media store
 * stand-in registered and a microphone that delivers silence in real time, the bundled page loaded
 * as the WebView would load it. Bridge calls and requests are made as the page makes them.
 */
public final class Workbench {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView web;
  private int next;

  public Workbench() {
    // FileProvider keeps each authority's folders in a static map, but every run has new folders.
    try { Field cache = FileProvider.class.getDeclaredField("sCache"); cache.setAccessible(true); ((Map<?, ?>) cache.get(null)).clear(); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    // 16 kHz mono 16-bit PCM arrives at 32 bytes a millisecond; a read returns 20 ms at most.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // Bytes are counted but never written, so the buffer keeps whatever it held, unlike a real
      // microphone, which fills it with samples.
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) { int count = Math.min(size, 640); try { Thread.sleep(count / 32); } catch (InterruptedException stop) { return 0; } return count; }
    });
    WebViewRecorder.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = page(activity);
  }
  /** The activity's WebView, once it has started the page it loads. */
  public static WebView page(MainActivity activity) {
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // onPageStarted is invoked by hand, since the shadow WebView loads nothing and never calls its
    // client as a real WebView does.
    shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    return web;
  }
  /** Plays the camera: writes the bytes (none when null) to the output it was handed and returns the result. */
  public void camera(byte[] written, int result) throws Exception {
    Intent camera = startedForResult().intent; Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    if (written != null) try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(written); }
    // The device's extractor reads the video track of what the camera wrote.
    if (MediaStore.ACTION_VIDEO_CAPTURE.equals(camera.getAction())) ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, output, null), MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[0]);
    shadowOf(activity).receiveResult(camera, result, null);
  }
  /** Leaves a file in the media store's audio as a phone's call recorder does (modified now when null). */
  public Uri recording(String name, Long modifiedMs, byte[] bytes) throws Exception {
    ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    if (modifiedMs != null) values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedMs / 1000);
    Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(bytes); }
    return uri;
  }
  /** A bridge call as the page makes it; returns its id. */
  public String call(String name, String payload) {
    String id = "r" + ++next;
    ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("WorkbenchAndroid")).request(id, name, payload);
    return id;
  }
  /** The page's {ok, value|error} for the call, waiting up to ten seconds for the app's threads. */
  public JSONObject reply(String id) throws Exception {
    String start = "FB.nativeMedia._resolve(" + JSONObject.quote(id) + ",";
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      // Replies are read from the recorded scripts because none of them runs; the JSON lies
      // between the call's id and the script's last character.
      for (String script : WebViewRecorder.scripts) { int at = script.indexOf(start); if (at >= 0) return new JSONObject(script.substring(at + start.length(), script.length() - 1)); }
    }
    throw new AssertionError("no reply to " + id);
  }
  /** The next activity the app starts for a result, past permission dialogs, waiting up to ten seconds for the app's threads. */
  public ShadowActivity.IntentForResult startedForResult() throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) return next;
    }
    throw new IllegalStateException("nothing was started for a result");
  }
  /** Runs what the app's threads have posted, until nothing more comes for a while. */
  public void settle() throws InterruptedException {
    for (int quiet = 0, seen = -1; quiet < 20; Thread.sleep(10)) { shadowOf(Looper.getMainLooper()).idle(); quiet = seen == WebViewRecorder.scripts.size() ? quiet + 1 : 0; seen = WebViewRecorder.scripts.size(); }
  }
  public static WebResourceRequest request(String method, String url, boolean mainFrame) {
    Uri uri = Uri.parse(url.startsWith("/") ? "https://workbench.example" + url : url);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
  /** What the WebView's interceptor answers for a request of the page. */
  public WebResourceResponse get(String method, String url) { return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url, true)); }
}
