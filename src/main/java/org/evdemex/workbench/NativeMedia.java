/*
 * Serves the page's capture calls: photo and video through an external camera app, audio recorded
 * here into a WAV file, and listing, acknowledging and watermarking of items kept by
 * MediaRepository. Calls are answered by their id. Repository tasks run in order on one worker
 * thread through work. A camera capture is created on the worker, started on the UI thread and
 * completed in cameraResult. The capture in flight survives activity recreation through the
 * constructor argument; its result then arrives as a mediaCaptured event. Recording runs on its
 * own thread and writes PCM until recordingId changes.
 */
package org.evdemex.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo, video and audio capture for the page. Records and files are kept by MediaRepository; its
 * work, and all recording state, stay on the single worker thread.
 */
final class NativeMedia {
  /**
   * Request codes that keep this class's camera and permission answers apart from the other bridge
   * classes.
   */
  private static final int CAMERA_REQUEST = 201, CAMERA_PERMISSION = 202, AUDIO_PERMISSION = 203;
  final MediaRepository repository;
  private final MainActivity activity;
  private final PermissionWait permissions;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  // The capture handed to the camera, and the call waiting for it (none after a recreation).
  private String cameraCaptureId, cameraReplyId;
  /**
   * recordingId is volatile because the recording thread polls it to know when to stop. recorder
   * and recordingThread are touched only by tasks on the worker.
   */
  private volatile String recordingId; private AudioRecord recorder; private Thread recordingThread;

  /**
   * savedCaptureId restores a capture started before the activity was recreated, so cameraResult
   * still accepts its result. No reply id comes back with it.
   */
  NativeMedia(MainActivity activity, String savedCaptureId) { this.activity = activity; repository = new MediaRepository(activity); permissions = new PermissionWait(activity); cameraCaptureId = savedCaptureId; }
  String cameraCaptureId() { return cameraCaptureId; }

  void request(String id, String name, String payload) {
    JSONObject input;
    try { input = new JSONObject(payload); } catch (Exception error) { activity.reply(id, null, "请求内容无效"); return; }
    switch (name) {
      case "capturePhoto": case "captureVideo":
        // Without the permission the call is parked and comes back through permissionResult, which
        // calls request again.
        if (permissions.granted(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION, id, name, input)) capture(id, name.equals("capturePhoto") ? "photo" : "video", input); return;
      case "startRecording":
        if (permissions.granted(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION, id, name, input)) work(id, () -> startRecording(input)); return;
      // The live recorder is ended only if target is the id now recording. Either way the
      // repository finishes the entry with that id.
      case "stopRecording": work(id, () -> { String target = input.getString("id"); if (target.equals(recordingId)) endRecording(); return repository.finish(target); }); return;
      // cameraCaptureId is read on the calling thread. The worker then passes repository.pending
      // that id, or the current recording id if no camera capture is in flight.
      case "pendingMedia": String inFlight = cameraCaptureId; work(id, () -> new JSONObject().put("items", repository.pending(inFlight != null ? inFlight : recordingId))); return;
      case "acknowledgeMedia": work(id, () -> { repository.acknowledge(input.getString("id")); return new JSONObject(); }); return;
      case "saveWatermark": work(id, () -> saveWatermark(input.getString("id"), input.getString("data"))); return;
      default: activity.reply(id, null, "不支持的请求：" + name);
    }
  }
  void permissionResult(int request, boolean granted) {
    // Takes a grant flag the caller has already combined, unlike the other bridge classes, which
    // combine the grants array themselves.
    if (request == CAMERA_PERMISSION || request == AUDIO_PERMISSION) permissions.answer(granted, request == CAMERA_PERMISSION ? "未获得相机权限，无法拍摄" : "未获得录音权限，无法录音", this::request);
  }
  /** A bridge call waiting for the user's answer to a permission request; NativeFollowup and NativeCallTest wait the same way. */
  static final class PermissionWait {
    interface Retry { void request(String id, String name, String payload); }
    private final MainActivity activity;
    /**
     * At most one call waits at a time; a null id means none is waiting.
     */
    private String id, name; private JSONObject payload;
    PermissionWait(MainActivity activity) { this.activity = activity; }
    /** True when every permission is held; otherwise asks for them and keeps the call. */
    boolean granted(String[] permissions, int request, String id, String name, JSONObject payload) {
      // Every permission is checked; a single missing one makes the whole set count as not
      // granted.
      boolean granted = true; for (String permission : permissions) granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
      if (granted) return true;
      // A newer call replaces the one still waiting, which is answered so the page is not left hanging.
      if (this.id != null) activity.reply(this.id, null, "权限请求已被新的操作取代");
      this.id = id; this.name = name; this.payload = payload;
      activity.requestPermissions(permissions, request);
      return false;
    }
    /** Makes the waiting call again once granted, or answers it with the refusal. */
    void answer(boolean granted, String refusal, Retry retry) {
      // The id is cleared before the replay. The replayed call can park itself again if a
      // permission is still missing, and a repeated answer finds nothing to do.
      String waiting = id; id = null; if (waiting == null) return;
      if (granted) retry.request(waiting, name, payload.toString()); else activity.reply(waiting, null, refusal);
    }
    /**
     * An empty grants array counts as refused, which is how Android reports an interrupted
     * request.
     */
    static boolean all(int[] grants) { boolean granted = grants.length > 0; for (int grant : grants) granted &= grant == PackageManager.PERMISSION_GRANTED; return granted; }
  }

  private void capture(String replyId, String type, JSONObject context) {
    // Only one camera capture at a time. The check runs on the calling thread, before any entry is
    // created.
    if (cameraCaptureId != null) { activity.reply(replyId, null, "上一次拍摄尚未完成"); return; }
    worker.execute(() -> {
      try {
        // The entry and its output URI are made on the worker; the camera intent must then start
        // on the UI thread.
        String captureId = repository.create(context, type).getString("id"); Uri output = repository.cameraOutput(captureId);
        activity.runOnUiThread(() -> {
          Intent intent = new Intent(type.equals("video") ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          // The capture fields are set only after startActivityForResult returns. If no camera app
          // exists, a worker task removes the empty entry and answers with the no-camera error.
          try { activity.startActivityForResult(intent, CAMERA_REQUEST); cameraCaptureId = captureId; cameraReplyId = replyId; }
          catch (ActivityNotFoundException error) { work(replyId, () -> { repository.cancelEmpty(captureId); throw new IllegalStateException("没有找到可用的相机应用"); }); }
        });
      } catch (Exception error) { activity.reply(replyId, null, message(error)); }
    });
  }
  void cameraResult(int request, int result, Intent data) {
    // A result with no capture in flight, such as a second delivery, is ignored.
    if (request != CAMERA_REQUEST || cameraCaptureId == null) return;
    // The fields are cleared at once, so a new capture can start while the worker is still
    // finishing this one.
    String captureId = cameraCaptureId, replyId = cameraReplyId; cameraCaptureId = cameraReplyId = null;
    boolean ok = result == Activity.RESULT_OK;
    worker.execute(() -> {
      String failure = null;
      // On success, any photo the camera returned by data URI is taken into the capture, then the
      // entry is finished and delivered. An exception falls through to the cleanup below.
      try { if (ok) { repository.acceptReturnedPhoto(captureId, data == null ? null : data.getData()); deliver(replyId, repository.finish(captureId), null); return; } }
      catch (Exception error) { failure = message(error); }
      // A failed finish keeps its own message while the capture holds bytes; otherwise the
      // message tells a cancel from a camera that returned nothing.
      try { long kept = repository.retainedPhotoBytes(captureId); repository.cancelEmpty(captureId); if (!ok || kept == 0) failure = PhotoFiles.failure(!ok, kept); }
      catch (Exception error) { failure = message(error); }
      deliver(replyId, null, failure);
    });
  }
  // After a recreation no call waits: the page learns of the capture through an event.
  private void deliver(String replyId, JSONObject value, String error) {
    if (replyId != null) activity.reply(replyId, value, error);
    else if (error == null) activity.event("mediaCaptured", value);
    else activity.showNotice(error);
  }

  private JSONObject startRecording(JSONObject context) throws Exception {
    // Runs on the worker, so it is ordered with stop, stopForBackground and close; a second
    // recording is refused.
    if (recordingId != null) throw new IllegalStateException("正在录音，请先停止当前录音");
    JSONObject record = repository.create(context, "audio"); String id = record.getString("id");
    FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(repository.writable(Uri.parse(record.getString("original"))));
    // 16 kHz mono 16-bit PCM, as MediaNames.wavHeader describes; the header is repaired at finish.
    int size = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
    AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    // Writing 44 zero bytes reserves room for the WAV header. If this or starting the microphone
    // fails, the recorder, the stream and the empty entry are all released before the error is
    // raised.
    try { output.write(new byte[44]); audio.startRecording(); }
    catch (Exception error) { audio.release(); output.close(); repository.cancelEmpty(id); throw new IllegalStateException("无法开始录音，请检查麦克风是否被占用"); }
    // recordingId is set last, so the thread's loop condition already holds on its first check.
    recorder = audio; recordingId = id;
    recordingThread = new Thread(() -> {
      // Each read takes at most size bytes. At the 3200-byte floor that is 100 ms of audio: 16000
      // samples of 2 bytes is 32000 bytes per second.
      byte[] buffer = new byte[size];
      // The loop ends when recordingId changes or read returns a negative error code; a read of 0
      // bytes is retried. The file is synced before try closes it.
      try (FileOutputStream file = output) { while (id.equals(recordingId)) { int count = audio.read(buffer, 0, buffer.length); if (count > 0) file.write(buffer, 0, count); else if (count < 0) break; } file.getFD().sync(); }
      catch (Exception error) { activity.showNotice("录音写入失败，请检查剩余空间"); }
    }, "workbench-recording");
    recordingThread.start();
    return new JSONObject().put("id", id);
  }
  /**
   * Clearing recordingId first ends the thread's loop. stop lets a blocked read return, join waits
   * for the last write and sync, and only then is the recorder released. Every caller calls it
   * only while recordingId is set.
   */
  private String endRecording() throws Exception {
    String id = recordingId; recordingId = null;
    recorder.stop(); recordingThread.join(); recorder.release(); recorder = null; recordingThread = null;
    return id;
  }
  void stopForBackground() {
    // Queued behind any start or stop already waiting. The page learns of the stop through a
    // recordingStopped event carrying the finished entry.
    worker.execute(() -> { if (recordingId == null) return;
      try { activity.event("recordingStopped", repository.finish(endRecording())); } catch (Exception error) { activity.showNotice(message(error)); } });
  }
  void notifyResume() { activity.event("resumed", new JSONObject()); }

  private JSONObject saveWatermark(String id, String data) throws Exception {
    // Accepts plain base64 or a data URL as canvas.toDataURL gives it.
    byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
    // beginWatermark names the target URI; the bytes are written and synced, then finishWatermark
    // records it for entry id.
    Uri uri = repository.beginWatermark(id);
    try (FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(repository.writable(uri))) { output.write(bytes); output.getFD().sync(); }
    return repository.finishWatermark(id, uri);
  }
  private void work(String id, Callable<JSONObject> task) {
    // Each task's value or failure becomes the reply to id. Tasks run one after another in the
    // order they were submitted.
    worker.execute(() -> { try { activity.reply(id, task.call(), null); } catch (Exception error) { activity.reply(id, null, message(error)); } });
  }
  private static String message(Exception error) { return error instanceof JSONException || error.getMessage() == null ? "采集请求无效或操作失败，请重试" : error.getMessage(); }

  void close() {
    // A recording still running keeps what it holds: the entry is published, not deleted.
    worker.execute(() -> { if (recordingId == null) return; try { repository.exposeRecording(endRecording()); } catch (Exception ignored) {} });
    // shutdown, not shutdownNow, lets queued tasks, including the recording task above, run to the
    // end.
    worker.shutdown();
  }
}
