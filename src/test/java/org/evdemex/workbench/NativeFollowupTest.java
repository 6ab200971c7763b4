/*
 * Checks the follow-up call flow end to end. followupCall dials with ACTION_CALL and returns
 * startedAt. A recording named after the number, stamped inside the call, is then left in the
 * media store, and followupRecording must find it and serve it through the page's interceptor.
 * Names carry a yyyyMMddHHmmss stamp made by stamp in the default time zone, so they line up with
 * startedAt. The error test covers a short number, a denied CALL_PHONE permission, recordings of
 * another number or outside the window, a picked file of another number, and an unknown audio key
 * answered with 404.
 */
package org.evdemex.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFollowupTest {
  final Workbench app = new Workbench();

  /**
   * Locale.ROOT keeps the digits ASCII; the default time zone is used, as when RulesTest parses a
   * stamp.
   */
  static String stamp(long ms) { return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(ms); }
  JSONObject call(String name, Object... pairs) throws Exception {
    // Pairs alternate key and value, so ("phone", "12") becomes {"phone":"12"}; an odd count
    // throws on pairs[i + 1].
    JSONObject payload = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) payload.put((String) pairs[i], pairs[i + 1]);
    return app.reply(app.call(name, payload.toString()));
  }

  @Test public void callAndItsRecordingAreServed() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_AUDIO);
    long startedAt = call("followupCall", "phone", "138 0000 0000").getJSONObject("value").getLong("startedAt");
    Intent dial = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    // The number is dialled as typed, spaces kept, while matching later uses its digits only.
    assertEquals("138 0000 0000", dial.getData().getSchemeSpecificPart());
    byte[] audio = "recorded call".getBytes();
    // A contact name precedes the number in parentheses. The stamp is 2 s after the start and the
    // file is modified 30 s after it, so both fall inside the 60 s call.
    app.recording("张三(138 0000 0000)_" + stamp(startedAt + 2000) + ".m4a", startedAt + 30000, audio);
    JSONObject found = call("followupRecording", "phone", "13800000000", "startedAt", startedAt, "endedAt", startedAt + 60000).getJSONObject("value");
    assertEquals(audio.length, found.getInt("size"));
    assertArrayEquals(audio, app.get("GET", found.getString("url")).getData().readAllBytes());
  }
  @Test public void followupErrorsReachThePage() throws Exception {
    assertEquals("电话号码无效", call("followupCall", "phone", "12").getString("error"));
    String denied = app.call("followupCall", "{\"phone\":\"13800000000\"}");
    // With no permission granted, the call waits on the request; answering it as denied completes
    // the reply with the error.
    app.activity.onRequestPermissionsResult(shadowOf(app.activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("未获得拨打电话权限", app.reply(denied).getString("error"));

    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    // Starting two minutes ago puts the whole 60 s window in the past.
    long startedAt = System.currentTimeMillis() - 120000;
    // Each recording fails on one count only. The first has another number. The next one is
    // modified 90 s after the start, which is past the 60 s end.
    app.recording("13900000000_" + stamp(startedAt + 2000) + ".m4a", startedAt + 30000, new byte[]{1});
    app.recording("13800000000_" + stamp(startedAt + 2000) + ".m4a", startedAt + 90000, new byte[]{1});
    assertEquals("没有找到本次通话的录音，请确认已开启通话录音，或手动选择录音文件", call("followupRecording", "phone", "13800000000", "startedAt", startedAt, "endedAt", startedAt + 60000).getString("error"));

    String picked = app.call("pickFollowupRecording", "{\"phone\":\"13800000000\"}");
    Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals("audio/*", picker.getType());
    // The picked file is named for 139 0000 0000 while 13800000000 was asked for, so it is
    // refused.
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(app.recording("李四(139 0000 0000)_20260101093000.m4a", startedAt, new byte[]{1})));
    assertEquals("所选文件不是该号码的通话录音", app.reply(picked).getString("error"));

    assertEquals(404, app.get("GET", "/__followup_audio/unknown").getStatusCode());
  }
}
