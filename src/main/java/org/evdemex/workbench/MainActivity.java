/*
 * Hosts one WebView that loads the workbench page from a fixed https origin. Its /m/ files come
 * from app assets, and several /__…/ audio and media paths come from native helpers, all through
 * request interception. The page reaches native code through the WorkbenchAndroid bridge, whose
 * requests are routed to helper objects on the UI thread. Answers and pushed events return by
 * evaluating script that calls FB.nativeMedia._resolve or _event. A trustedDocument flag, reset
 * each time a page starts loading, gates the bridge, replies, events and the file chooser to /m/
 * or /m/index.html of that origin. Activity and permission results are offered to the helpers in a
 * fixed order, and media takes whatever remains.
 */
package org.evdemex.workbench;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private WebView web;
  private NativeMedia media;
  private NativeCallTest callTest;
  private NativeFollowup followup;
  private NativeDocuments documents;
  private AppUpdates updates;
  private ValueCallback<Uri[]> fileSelection;
  private boolean backWaiting, exitShowing;
  // True only while the bundled workbench page is the loaded document.
  private volatile boolean trustedDocument;
  /**
   * Random id reported by sessionInfo and replaced when the user confirms exit; being static, it
   * outlives activity recreation within the same process.
   */
  private static String appSession = UUID.randomUUID().toString();

  static boolean sameOrigin(Uri value) {
    Uri configured = Uri.parse("https://workbench.example");
    return configured.getScheme().equals(value.getScheme()) && configured.getAuthority().equals(value.getAuthority());
  }
  boolean trustedPage() { return trustedDocument; }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    // After recreation, the saved camera capture id from onSaveInstanceState is handed back so a
    // pending camera result can still be matched.
    media = new NativeMedia(this, saved == null ? null : saved.getString("cameraCaptureId"));
    updates = new AppUpdates(this);
    followup = new NativeFollowup(this);
    // callTest stays null unless the CALL_TEST build flag is set, which is why every route through
    // it checks for null first.
    if (BuildConfig.CALL_TEST) callTest = new NativeCallTest(this);
    documents = new NativeDocuments(this);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(android.graphics.Color.WHITE); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Pads the root by the system bars and display cutout on API 30 and later, or by the legacy
    // system window insets before that, so the WebView sits inside them.
    root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    setContentView(root);
    // On API 33 and later, back arrives through this dispatcher; older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content URLs are off; bundled files are instead served under the https origin by
    // shouldInterceptRequest below.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    WebView.setWebContentsDebuggingEnabled(false);
    web.addJavascriptInterface(new Bridge(), "WorkbenchAndroid");
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A page other than the workbench page gets an immediate null result, which ends its
        // chooser request without opening anything.
        if (!trustedPage()) { callback.onReceiveValue(null); return true; }
        // A still-pending earlier callback is completed with null before being replaced, so that
        // request is not left open.
        if (fileSelection != null) fileSelection.onReceiveValue(null);
        fileSelection = callback;
        // Request code 103 is what onActivityResult matches to hand the picked files back.
        try { startActivityForResult(params.createIntent(), 103); } catch (Exception exception) { fileSelection = null; callback.onReceiveValue(null); showNotice("无法打开系统文件选择器"); }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
        Uri value = Uri.parse(pageUrl);
        // Trust is recomputed at the start of every main-frame load, so navigating anywhere else
        // clears it before that page's script runs.
        trustedDocument = sameOrigin(value) && ("/m/".equals(value.getPath()) || "/m/index.html".equals(value.getPath()));
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        // Returning null lets the WebView fetch other origins from the network itself.
        if (!sameOrigin(target)) return null;
        String path = target.getPath();
        if (callTest != null && path.startsWith("/__calltest_audio/")) {
          // substring(18) drops the 18-character prefix "/__calltest_audio/", leaving the id
          // passed to open.
          try { return response("application/octet-stream", callTest.open(path.substring(18))); } catch (Exception exception) { return missing(); }
        }
        if (followup != null && path.startsWith("/__followup_audio/")) {
          try { return response("application/octet-stream", followup.open(path.substring("/__followup_audio/".length()))); } catch (Exception exception) { return missing(); }
        }
        if (path.startsWith("/__native_media/")) {
          try {
            // Expects exactly two parts, e.g. "/__native_media/abc/def" gives ["abc","def"];
            // "/__native_media/abc/" gives ["abc"] because split drops trailing empties, so it
            // returns 404.
            String[] parts = path.substring("/__native_media/".length()).split("/");
            if (parts.length != 2) return missing();
          JSONObject item = media.repository.read(parts[0]);
          String type = item.getString("type");
          // The record's type picks the MIME: "video" to video/mp4, "audio" to audio/wav, anything
          // else to image/jpeg.
          String mimeType = type.equals("video") ? "video/mp4" : type.equals("audio") ? "audio/wav" : "image/jpeg";
            return response(mimeType, media.repository.open(parts[0], parts[1]));
          } catch (Exception exception) { return missing(); }
        }
        if (!path.startsWith("/m/")) return null;
        if (!request.getMethod().equals("GET")) return missing();
        // Drops "/m/", so "/m/" yields "" and falls back to index.html, and "/m/app.js" yields
        // "app.js".
        String asset = path.substring(3);
        if (asset.isEmpty()) asset = "index.html";
        // Names with "..", a backslash or NUL are refused before being joined to the public/ asset
        // folder.
        if (asset.contains("..") || asset.contains("\\") || asset.contains("\0")) return missing();
        try { return response(mime(asset), getAssets().open("public/" + asset)); } catch (Exception exception) { return missing(); }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every subframe navigation.
        if (!request.isForMainFrame()) return true;
        Uri target = request.getUrl();
        // Only the workbench page itself may load in the WebView; false lets it proceed.
        if (sameOrigin(target) && ("/m/".equals(target.getPath()) || "/m/index.html".equals(target.getPath()))) return false;
        if (NativeDocuments.allowed(target)) { documents.open(target, null); return true; }
        String scheme = target.getScheme();
        // https, tel and mailto links go to another app; any other scheme is dropped silently.
        if ("https".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme))
          try { startActivity(new Intent(Intent.ACTION_VIEW, target)); } catch (Exception exception) { showNotice("没有找到可打开此链接的应用"); }
        return true;
      }
    });
    // A plain-HTTP preview server needs a login cookie before the page loads.
    if ("https://workbench.example".startsWith("http://")) {
      new Thread(() -> {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL("https://workbench.example/__preview/enter?client=mobile").openConnection();
          connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
          int code = connection.getResponseCode(); String cookie = connection.getHeaderField("Set-Cookie"); connection.disconnect();
          if (code != 302 || cookie == null) throw new IllegalStateException("开发验收服务未就绪");
          runOnUiThread(() -> CookieManager.getInstance().setCookie("https://workbench.example", cookie, value -> web.loadUrl("https://workbench.example/m/")));
        } catch (Exception exception) {
          runOnUiThread(() -> { showNotice("请连接电脑同一Wi-Fi，并确认局域网验收服务已启动"); web.loadUrl("https://workbench.example/m/"); });
        }
      }, "workbench-preview-login").start();
    } else web.loadUrl("https://workbench.example/m/");
  }
  /**
   * Unlisted extensions fall back to application/json, e.g. "icon.svg" is served as
   * application/json.
   */
  private static String mime(String asset) { return asset.endsWith(".html") ? "text/html" : asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".css") ? "text/css" : asset.endsWith(".png") ? "image/png" : asset.endsWith(".jpg") ? "image/jpeg" : "application/json"; }
  private static WebResourceResponse response(String type, InputStream stream) {
    // Only text types get a UTF-8 charset; binary streams get none.
    boolean text = type.startsWith("text/") || type.equals("application/javascript");
    return new WebResourceResponse(type, text ? "UTF-8" : null, 200, "OK", Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"), stream);
  }
  /**
   * Empty 404 used for every refused or failed lookup.
   */
  private static WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }

  /**
   * Bridge methods run on a WebView background thread, so the work is posted to the UI thread,
   * where trust and helper state are read.
   */
  final class Bridge {
    @JavascriptInterface public void request(String id, String name, String payload) {
      // Ids must be 1 to 80 letters, digits, "_" or "-", and payloads at most 200000 characters;
      // anything else is dropped with no reply.
      if (id == null || !id.matches("[a-zA-Z0-9_-]{1,80}") || payload == null || payload.length() > 200000) return;
      runOnUiThread(() -> { if (trustedPage()) {
        if ("sessionInfo".equals(name)) { replySession(id); return; }
        // The reply goes out at once with an empty object, before the user answers the dialog.
        if ("exitApp".equals(name)) { confirmExit(); reply(id, new JSONObject(), null); return; }
        if ("openDocument".equals(name)) { documents.request(id, payload); return; }
        // Each helper returns true when it handles the name: call test first, if present, then
        // followup, then updates; media receives every name none of them took.
        if (!(callTest != null && callTest.request(id, name, payload)) && !followup.request(id, name, payload) && !updates.request(id, name)) media.request(id, name, payload); }});
    }
  }
  private void replySession(String id) { try { reply(id, new JSONObject().put("sessionId", appSession), null); } catch (Exception exception) { reply(id, null, "无法核对应用会话"); } }
  void reply(String id, JSONObject value, String error) {
    runOnUiThread(() -> { if (!trustedPage()) return;
      // Sends {"ok":true,"value":…} or {"ok":false,"error":…}; a null value becomes {}, and the id
      // is JSON-quoted so it cannot break out of the script string.
      try { JSONObject result = new JSONObject().put("ok", error == null); if (error == null) result.put("value", value == null ? new JSONObject() : value); else result.put("error", error);
        web.evaluateJavascript("window.FB&&FB.nativeMedia&&FB.nativeMedia._resolve(" + JSONObject.quote(id) + "," + result + ")", null); } catch (Exception ignored) {} });
  }
  void event(String type, JSONObject value) {
    runOnUiThread(() -> { if (!trustedPage()) return;
      try { JSONObject event = new JSONObject().put("type", type).put("value", value);
        // Script errors are swallowed, and the call is skipped when FB.nativeMedia is not defined
        // on the page.
        web.evaluateJavascript("window.FB&&FB.nativeMedia&&FB.nativeMedia._event(" + event + ")", null); } catch (Exception ignored) {} });
  }
  /**
   * Posts to the UI thread, so background threads and helpers may call it.
   */
  void showNotice(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Call test and followup may claim the result first; code 103 is the file chooser, and
    // everything else goes to the camera handler.
    if (callTest != null && callTest.result(request, result, data)) return;
    if (followup != null && followup.result(request, result, data)) return;
    if (request == 103) {
      if (fileSelection != null) { fileSelection.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileSelection = null; }
      // Sent even when the picker was cancelled, so the page always learns it closed.
      event("filePickerClosed", new JSONObject());
      return;
    }
    media.cameraResult(request, result, data);
  }
  /**
   * Stores the in-flight camera capture id so onCreate can restore it after the activity is
   * recreated.
   */
  @Override protected void onSaveInstanceState(Bundle state) { String captureId = media.cameraCaptureId(); if (captureId != null) state.putString("cameraCaptureId", captureId); super.onSaveInstanceState(state); }
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    if (callTest != null && callTest.permissionResult(request, grants)) return;
    if (followup != null && followup.permissionResult(request, grants)) return;
    // Only the first grant counts; an empty grants array is treated as denied.
    media.permissionResult(request, grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
  }
  /**
   * Media is stopped and cookies are flushed to storage before the app leaves the foreground.
   */
  @Override protected void onPause() { media.stopForBackground(); CookieManager.getInstance().flush(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (media != null) media.notifyResume(); }
  @Override public void onBackPressed() { handleBack(); }
  private void handleBack() {
    // The two flags block re-entry while the page is answering or the exit dialog is open.
    if (exitShowing || backWaiting) return;
    if (!trustedPage()) { confirmExit(); return; }
    backWaiting = true;
    web.evaluateJavascript("(function(){if(window.FB&&FB.ui&&FB.ui.unifiedBack)return FB.ui.unifiedBack();return 'root';})()", value -> {
      backWaiting = false;
      // The callback receives JSON text, so a returned 'root' arrives as "\"root\"" and undefined
      // as "null"; only those two lead to the exit dialog, and any other value means the page
      // handled back itself.
      if (!"\"root\"".equals(value) && !"null".equals(value)) return;
      confirmExit();
    });
  }
  private void confirmExit() {
    if (exitShowing) return; exitShowing = true;
    // Confirming exit replaces appSession, so a later sessionInfo reports a new id; cancelling or
    // choosing continue clears exitShowing so back works again.
    new AlertDialog.Builder(this).setTitle("退出工作台？").setMessage("未上传的照片与录音会保留，再次打开需要重新选择工程。").setNegativeButton("继续使用", (d, w) -> exitShowing = false).setOnCancelListener(d -> exitShowing = false).setPositiveButton("退出", (d, w) -> { appSession = UUID.randomUUID().toString(); CookieManager.getInstance().flush(); finishAndRemoveTask(); }).show();
  }

  @Override protected void onDestroy() {
    // Cleared first so reply and event runnables still queued on the UI thread return before
    // touching the WebView, which is set to null below.
    trustedDocument = false;
    if (callTest != null) callTest.close();
    if (followup != null) followup.close();
    if (documents != null) documents.close();
    if (updates != null) updates.close();
    if (media != null) media.close();
    if (web != null) { web.removeJavascriptInterface("WorkbenchAndroid"); web.destroy(); web = null; }
    super.onDestroy();
  }
}
