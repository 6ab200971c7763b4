package org.evdemex.workbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): runs the app from standard input, playing the user and the other apps
 * (camera, dialer with the phone's call recorder, system picker, viewer, browser) as lines:
 * NAME {json} (a bridge call), camera FILE | camera cancel, call FILE NAME, pick FILE, back,
 * GET PATH. Prints every reply, event, dialog, notice and started intent.
 */
@RunWith(RobolectricTestRunner.class)
public final class WorkbenchRunner {
  private Workbench app;
  private ShadowActivity.PermissionsRequest permissions;
  private AlertDialog dialog;
  private int scripts, toasts;

  public static void main(String[] args) {
    System.setProperty("workbench.server", args[0]);
    Result result = new JUnitCore().run(WorkbenchRunner.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void session() throws Exception {
    ServerStub.start(new File(System.getProperty("workbench.server")));
    app = new Workbench();
    // A null response means the interceptor left the request alone, so the WebView would load it
    // from the network.
    show("GET /m/", app.get("GET", "/m/"));
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      String[] words = line.trim().split("\\s+", 3);
      if (words[0].isEmpty()) continue;
      System.out.println("> " + line.trim());
      try { step(words); } catch (Exception error) { System.out.println("! " + error); }
      report();
    }
    // The end of input leaves the app: a recording still running is stopped and reported on pause.
    app.controller.pause(); report(); app.controller.stop().destroy();
  }
  private void step(String[] words) throws Exception {
    Activity activity = app.activity; String argument = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "GET": show("GET " + argument, app.get("GET", argument)); return;
      case "camera": app.camera(argument.equals("cancel") ? null : Files.readAllBytes(Path.of(argument)), argument.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK); return;
      // The recording is left between a pause and a resume, as when another app holds the screen
      // during the call; its modified time is the file's, so now.
      case "call": app.controller.pause(); app.recording(words.length > 2 ? words[2] : new File(argument).getName(), null, Files.readAllBytes(Path.of(argument))); app.controller.resume(); return;
      case "pick": shadowOf(activity).receiveResult(app.startedForResult().intent, Activity.RESULT_OK, new Intent().setData(app.recording(new File(argument).getName(), null, Files.readAllBytes(Path.of(argument))))); return;
      // No page script runs here, so the answer to the back press is fed to the last script's
      // callback by hand, as the JSON string root.
      case "back": activity.onBackPressed(); app.settle(); shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\""); return;
      default: app.call(words[0], line(words));
    }
  }
  private static String line(String[] words) { return words.length > 1 ? String.join(" ", Arrays.copyOfRange(words, 1, words.length)) : "{}"; }
  /** Prints what the page and the user see, and taps Allow on each permission the app asks for. */
  private void report() throws Exception {
    for (boolean asked = true; asked; ) {
      app.settle(); asked = false;
      for (; scripts < WebViewRecorder.scripts.size(); scripts++) System.out.println("page " + WebViewRecorder.scripts.get(scripts).replace("window.FB&&FB.nativeMedia&&FB.nativeMedia.", ""));
      for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) System.out.println("intent " + started.getAction() + " " + started.getData() + " " + started.getType());
      for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("notice " + ShadowToast.getTextOfLatestToast());
      AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      if (latest != null && latest != dialog) { dialog = latest; System.out.println("dialog " + shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage()); }
      ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
      if (request != null && request != permissions) {
        permissions = request; asked = true; System.out.println("allow " + String.join(", ", request.requestedPermissions));
        // Every requested permission is granted, so this session never plays a user who refuses
        // one.
        shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] grants = new int[request.requestedPermissions.length]; Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        // Answered through the system's permission dialog result, as on a device.
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
      }
    }
  }
  private static void show(String what, WebResourceResponse response) throws Exception {
    if (response == null) { System.out.println(what + " -> network"); return; }
    try (InputStream body = response.getData()) { System.out.println(what + " -> " + response.getStatusCode() + " " + response.getMimeType() + " " + body.readAllBytes().length + " bytes"); }
  }
}
