/*
 * Robolectric tests of MainActivity as the page sees it: the bundled page, link handling, the file
 * chooser, the back and exit flow, camera capture across recreation, stopping a recording on
 * pause, and silence after destroy. Workbench builds the activity and its WebView.
 * WebViewRecorder.scripts is read as the list of scripts the page received, and settle lets queued
 * work finish before those scripts are checked.
 */
package org.evdemex.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsAndServesTheBundledPage() throws Exception {
    Workbench app = new Workbench();
    // The page loads from the app's own https origin with JavaScript on.
    assertEquals("https://workbench.example/m/", shadowOf(app.web).getLastLoadedUrl());
    assertTrue(app.web.getSettings().getJavaScriptEnabled());
    assertTrue(app.activity.trustedPage());
    // The bundled index comes back for /m/ as HTML that contains FB.nativeMedia.
    WebResourceResponse page = app.get("GET", "/m/");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("FB.nativeMedia"));
  }
  @Test public void refusesEscapesOtherMethodsAndUnknownAssets() {
    Workbench app = new Workbench();
    // Dot-segment escapes, encoded backslashes, non-GET methods and unknown files all get 404.
    assertEquals(404, app.get("GET", "/m/../public/index.html").getStatusCode());
    assertEquals(404, app.get("GET", "/m/a%5Cb.js").getStatusCode());
    assertEquals(404, app.get("POST", "/m/").getStatusCode());
    assertEquals(404, app.get("GET", "/m/missing.js").getStatusCode());
  }
  @Test public void linksStayOpenElsewhereOrAreDropped() {
    Workbench app = new Workbench(); WebViewClient client = shadowOf(app.web).getWebViewClient();
    // A link to the app's own origin stays in the WebView (false). A tel: link is handed to the
    // system as an intent.
    assertFalse(client.shouldOverrideUrlLoading(app.web, Workbench.request("GET", "/m/index.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(app.web, Workbench.request("GET", "tel:13800000000", true)));
    assertEquals(Uri.parse("tel:13800000000"), shadowOf(app.activity).getNextStartedActivity().getData());
    // javascript: and foreign pages are swallowed (true) without starting anything.
    assertTrue(client.shouldOverrideUrlLoading(app.web, Workbench.request("GET", "javascript:alert(1)", true)));
    assertTrue(client.shouldOverrideUrlLoading(app.web, Workbench.request("GET", "https://other.example/", false)));
    // Only the tel intent was started; the dropped links left nothing behind.
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }
  @Test public void fileChooserSelectionGoesBackToThePage() throws Exception {
    Workbench app = new Workbench(); Uri[][] selected = new Uri[1][];
    ValueCallback<Uri[]> callback = value -> selected[0] = value;
    shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, callback, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
    ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
    // 103 is the request code of the chooser. The picked URI reaches the page's callback as a
    // one-element array.
    assertEquals(103, picker.requestCode);
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
    assertArrayEquals(new Uri[]{Uri.parse("content://picked/1")}, selected[0]);
    app.settle();
    // After the chooser closes, the last script sent to the page mentions filePickerClosed.
    assertTrue(WebViewRecorder.scripts.get(WebViewRecorder.scripts.size() - 1).contains("filePickerClosed"));
  }
  @Test public void backAsksThePageThenConfirmsExitAndRenewsTheSession() throws Exception {
    Workbench app = new Workbench();
    // Back first asks the page for its state. A "list" answer opens no dialog, while "root" opens
    // the exit dialog.
    app.activity.onBackPressed();
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"list\"");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    app.activity.onBackPressed();
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    // Declining the exit dialog keeps the activity running.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); app.settle();
    assertFalse(app.activity.isFinishing());
    // Confirming exitApp finishes the activity, and a later sessionInfo returns a different
    // session id.
    String session = app.reply(app.call("sessionInfo", "{}")).getJSONObject("value").getString("sessionId");
    assertTrue(app.reply(app.call("exitApp", "{}")).getBoolean("ok"));
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("退出工作台？", shadowOf(exit).getTitle());
    exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); app.settle();
    assertTrue(app.activity.isFinishing());
    assertNotEquals(session, app.reply(app.call("sessionInfo", "{}")).getJSONObject("value").getString("sessionId"));
  }
  @Test public void captureOutlivesRecreationAndRecordingStopsOnPause() throws Exception {
    Workbench app = new Workbench();
    // Granting both permissions up front means no call waits in PermissionWait.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    app.call("capturePhoto", NativeMediaTest.SURVEY);
    ShadowActivity.IntentForResult camera = app.startedForResult();
    // State is saved while the camera is out. The photo is then written to the EXTRA_OUTPUT URI,
    // as a camera app would write it.
    Bundle state = new Bundle(); app.controller.saveInstanceState(state);
    try (OutputStream out = app.activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) { out.write(NativeMediaTest.jpeg()); }
    // The recreated activity gets the camera result with no data. With no call waiting any more,
    // the capture reaches the page as a mediaCaptured event.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    Workbench.page(again);
    again.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
    app.settle();
    assertTrue(String.join("", WebViewRecorder.scripts).contains("\"type\":\"mediaCaptured\",\"value\":{\"id\""));
    String recording = app.reply(app.call("startRecording", NativeMediaTest.SURVEY)).getJSONObject("value").getString("id");
    // Pausing ends the running recording and reports it as recordingStopped with its id; resuming
    // then sends a resumed event.
    app.controller.pause(); app.settle();
    assertTrue(String.join("", WebViewRecorder.scripts).contains("\"type\":\"recordingStopped\",\"value\":{\"id\":\"" + recording));
    app.controller.resume(); app.settle();
    assertTrue(WebViewRecorder.scripts.get(WebViewRecorder.scripts.size() - 1).contains("\"type\":\"resumed\""));
  }
  @Test public void shutdownDropsLateReplies() throws Exception {
    Workbench app = new Workbench();
    // After destroy, replies and events are dropped, so the script count stays the same.
    app.controller.pause().stop().destroy();
    int before = WebViewRecorder.scripts.size();
    app.activity.reply("late", new JSONObject(), null); app.activity.event("late", new JSONObject()); app.settle();
    assertEquals(before, WebViewRecorder.scripts.size());
  }
}
