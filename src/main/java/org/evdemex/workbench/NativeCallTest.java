/*
 * Runs the two bridge calls of a test call. callTestDial dials the number that
 * CallTestPolicy.phone returns and remembers it together with the start time. callTestCheck then
 * looks in the call log for that call, and in the media store for a recording, both within the
 * span from that start to the page's endedAt. Both calls may first wait in a PermissionWait until
 * permissionResult replays them through request. Lookups run on one worker thread and answer
 * through activity.reply. A dial must succeed in this instance before a check can run.
 */
package org.evdemex.workbench;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Test-call check of CALL_TEST builds: a dialled call proven by the call log, and its recording. */
final class NativeCallTest {
  /**
   * Request codes that let permissionResult claim only its own answers; they differ from the
   * 201–203 and 301–303 codes of the other bridge classes.
   */
  private static final int CALL_PERMISSION = 401, CHECK_PERMISSION = 402;
  private final MainActivity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Random key to the recording's content URI. NativeFollowup.serve fills it, open reads it and
   * close clears it.
   */
  private final Map<String, Uri> recordings = new ConcurrentHashMap<>();
  private final NativeMedia.PermissionWait permissions;
  // The dialled test call.
  private String pendingPhone; private long pendingStartedAt;
  NativeCallTest(MainActivity activity) { this.activity = activity; permissions = new NativeMedia.PermissionWait(activity); }

  /**
   * Returns false for names it does not handle, so the caller can offer them elsewhere. A handled
   * call returns true and is answered here, on the worker, or later through permissionResult.
   */
  boolean request(String id, String name, String payload) {
    if (!name.equals("callTestDial") && !name.equals("callTestCheck")) return false;
    try {
      JSONObject input = new JSONObject(payload);
      if (name.equals("callTestDial")) {
        // The number goes through CallTestPolicy.phone before the permission check, so the result
        // of that call is what is dialled and remembered.
        String phone = CallTestPolicy.phone(input.getString("phone"));
        // With CALL_PHONE missing, the call is parked and answered only after permissionResult;
        // returning true still marks it as handled.
        if (!permissions.granted(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION, id, name, input)) return true;
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null)));
        // Set only after startActivity returns, so a dial that throws (for example
        // ActivityNotFoundException) leaves an earlier pending call in place.
        pendingPhone = phone; pendingStartedAt = System.currentTimeMillis();
        activity.reply(id, new JSONObject().put("startedAt", pendingStartedAt), null);
        return true;
      }
      // A check without a successful dial in this instance fails here, before any permission is
      // asked for.
      if (pendingPhone == null) throw new IllegalStateException("请先拨打测试电话");
      if (!permissions.granted(new String[]{Manifest.permission.READ_CALL_LOG, NativeFollowup.READ_AUDIO}, CHECK_PERMISSION, id, name, input)) return true;
      // Copied into locals before the task is queued, so a new dial while the lookup runs cannot
      // move the span being checked.
      String phone = pendingPhone; long startedAt = pendingStartedAt, endedAt = input.getLong("endedAt");
      worker.execute(() -> {
        // The call log is read in no particular order, so the loop itself keeps the newest entry
        // that matches.
        try (Cursor calls = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION}, null, null, null)) {
          String number = null; long newest = Long.MIN_VALUE, duration = 0;
          while (calls != null && calls.moveToNext()) { long date = calls.getLong(1);
            // An entry counts only if it is newer than the best so far, samePhone accepts its
            // number and inWindow accepts its date. The reply carries the log's own form of the
            // number, not the dialled one.
            if (date > newest && CallTestPolicy.samePhone(phone, calls.getString(0)) && CallTestPolicy.inWindow(date, startedAt, endedAt)) { newest = date; number = calls.getString(0); duration = calls.getLong(2); } }
          if (number == null) throw new IllegalStateException("通话记录中没有找到这次测试通话");
          // Only the modification time decides which recording is taken. A missing recording is
          // sent as JSON null, while a missing log entry fails the whole check.
          JSONObject recording = NativeFollowup.newestAudio(activity.getContentResolver(), (file, size, modified) -> CallTestPolicy.inWindow(modified, startedAt, endedAt));
          activity.reply(id, new JSONObject().put("number", number).put("duration", duration).put("recording", recording == null ? JSONObject.NULL : NativeFollowup.serve(recordings, "__calltest_audio/", recording)), null);
        } catch (Exception error) { activity.reply(id, null, NativeFollowup.message(error)); }
      });
    } catch (Exception error) { activity.reply(id, null, NativeFollowup.message(error)); }
    return true;
  }
  boolean permissionResult(int request, int[] grants) {
    if (request != CALL_PERMISSION && request != CHECK_PERMISSION) return false;
    // The refusal text depends on which request was denied. A grant replays the parked call with
    // its original payload.
    permissions.answer(NativeMedia.PermissionWait.all(grants), request == CALL_PERMISSION ? "未获得拨打电话权限" : "未获得通话记录或录音读取权限", this::request);
    return true;
  }
  // The dialer is started without a result, so no activity result belongs here.
  boolean result(int request, int result, Intent data) { return false; }
  InputStream open(String key) throws Exception { return NativeFollowup.open(activity.getContentResolver(), recordings, key); }
  /**
   * shutdownNow interrupts a lookup in progress, and clearing the map makes open reject every key
   * handed out before.
   */
  void close() { worker.shutdownNow(); recordings.clear(); }
}
