/*
 * Drives the call-test bridge jobs through Workbench. callTestDial is made with permissions
 * granted and returns startedAt. A fake call-log cursor and a media-store recording are then
 * placed at times relative to startedAt, and callTestCheck must find them before a given end time.
 * Requests go straight to NativeCallTest.request under a unique id, and Workbench.reply reads the
 * answer from what the app evaluates in the page. The second test checks that a rejected number,
 * and call-log rows outside the window or with another number, come back as page errors.
 */
package org.evdemex.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class NativeCallTestTest {
  final Workbench app = new Workbench();
  final NativeCallTest callTest = new NativeCallTest(app.activity);

  /** Hands the content resolver the phone's call log: rows of number, date, duration. */
  void callLog(Object[]... rows) {
    MatrixCursor log = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION});
    for (Object[] row : rows) log.addRow(row);
    // The shadow resolver hands this cursor back for every query on the call log URI, so each
    // callTestCheck reads the rows of the latest callLog call. The wrapper forwards only moving,
    // string and long reads, and close, to the MatrixCursor.
    shadowOf(app.activity.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
      @Override public boolean moveToNext() { return log.moveToNext(); }
      @Override public String getString(int column) { return log.getString(column); }
      @Override public long getLong(int column) { return log.getLong(column); }
      @Override public void close() { log.close(); }
    });
  }
  /**
   * Ids built from System.nanoTime with prefix c stay apart from the r-numbered ids of
   * Workbench.call; reply waits for the answer to this id.
   */
  JSONObject request(String name, String payload) throws Exception { String id = "c" + System.nanoTime(); callTest.request(id, name, payload); return app.reply(id); }
  long dial() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO);
    // The hyphenated 138-0000-0000 is accepted, and the call log later lists the same digits as
    // 13800000000.
    return request("callTestDial", "{\"phone\":\"138-0000-0000\"}").getJSONObject("value").getLong("startedAt");
  }

  @Test public void dialledCallIsProvenAndItsRecordingServed() throws Exception {
    long startedAt = dial();
    // The row starts 1 s after the dial, inside a window that ends 60 s after it, and the
    // recording modified at +20 s also falls inside.
    callLog(new Object[]{"13800000000", startedAt + 1000, 42});
    byte[] audio = "test call".getBytes();
    app.recording("call.m4a", startedAt + 20000, audio);
    JSONObject value = request("callTestCheck", "{\"endedAt\":" + (startedAt + 60000) + "}").getJSONObject("value");
    assertEquals("13800000000", value.getString("number"));
    assertEquals(42, value.getInt("duration"));
    String url = value.getJSONObject("recording").getString("url");
    // The last path segment of the served URL is the key NativeCallTest.open reads the recording
    // bytes by.
    assertArrayEquals(audio, callTest.open(Uri.parse(url).getLastPathSegment()).readAllBytes());
  }
  @Test public void callTestErrorsReachThePage() throws Exception {
    // A three-digit number is rejected with an error even before any permission is granted.
    assertEquals("请输入完整电话号码，不支持短号或特殊拨号指令", request("callTestDial", "{\"phone\":\"110\"}").getString("error"));
    long startedAt = dial();
    // A row 60 s before the dial lies outside the window although its number matches.
    callLog(new Object[]{"13800000000", startedAt - 60000, 42});
    assertEquals("通话记录中没有找到这次测试通话", request("callTestCheck", "{\"endedAt\":" + (startedAt + 60000) + "}").getString("error"));
    // This row is in time but has another number, and it gives the same error.
    callLog(new Object[]{"13900000000", startedAt + 1000, 42});
    assertEquals("通话记录中没有找到这次测试通话", request("callTestCheck", "{\"endedAt\":" + (startedAt + 60000) + "}").getString("error"));
  }
}
