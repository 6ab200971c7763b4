package org.evdemex.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
  static final String SURVEY = "{\"projectId\":\"P1\",\"projectName\":\"幸福小区\",\"scanTaskId\":\"S1\",\"memberId\":\"M1\",\"building\":\"1栋\",\"floor\":\"3\",\"roomNo\":\"301\"}";
  final Workbench app = new Workbench();

  /**
   * An 8 by 6 black image written by ImageIO is a complete JPEG, which the photo check accepts.
   */
  static byte[] jpeg() throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out); return out.toByteArray(); }
  /** Calls a capture, lets the camera write bytes to the output it was handed (none when null), and returns its result. */
  JSONObject capture(String name, String context, byte[] written, int result) throws Exception {
    // The camera permission is granted first, so the call goes straight to the camera without a
    // permission dialog.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    String id = app.call(name, context);
    app.camera(written, result);
    return app.reply(id);
  }
  /**
   * Asserting 200 here makes a missing file fail at the status rather than at reading the body.
   */
  byte[] body(String url) throws Exception { WebResourceResponse response = app.get("GET", url); assertEquals(200, response.getStatusCode()); return response.getData().readAllBytes(); }

  @Test public void photoIsCheckedStoredAndServed() throws Exception {
    byte[] photo = jpeg();
    JSONObject value = capture("capturePhoto", SURVEY, photo, Activity.RESULT_OK).getJSONObject("value");
    assertEquals("ready", value.getString("state"));
    assertEquals("image/jpeg", value.getString("mime"));
    assertArrayEquals(photo, body(value.getString("url")));
  }
  @Test public void videoIsCheckedAsMp4() throws Exception {
    // ISO-8859-1 maps each char below 256 to one byte, so the NUL and control chars stay single
    // bytes and ftyp sits at offset 4.
    byte[] video = "\0\0\0\u0018ftypmp42\0\0\0\0".getBytes("ISO-8859-1");
    // The video context carries scope and category in place of the survey's building and room.
    JSONObject value = capture("captureVideo", "{\"scope\":\"engineering\",\"category\":\"construction\",\"projectId\":\"P1\",\"memberId\":\"M1\"}", video, Activity.RESULT_OK).getJSONObject("value");
    assertEquals("video/mp4", value.getString("mime"));
    assertArrayEquals(video, body(value.getString("url")));
  }
  @Test public void recordingIsAWavWithARepairedHeader() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    String id = app.reply(app.call("startRecording", SURVEY)).getJSONObject("value").getString("id");
    Thread.sleep(300);
    JSONObject value = app.reply(app.call("stopRecording", new JSONObject().put("id", id).toString())).getJSONObject("value");
    byte[] wav = body(value.getString("url"));
    // The file is a 44-byte header followed by whole 16-bit samples, so its length is over 44 and
    // even.
    assertTrue(wav.length > 44 && wav.length % 2 == 0);
    // The header must describe exactly the data after it, so it equals wavHeader of the data
    // length.
    assertArrayEquals(MediaNames.wavHeader(wav.length - 44), java.util.Arrays.copyOf(wav, 44));
  }
  @Test public void pendingFinishesWhatWasLeftAndAcknowledgeRemovesIt() throws Exception {
    // The camera wrote the photo but was left without confirming: the bytes stay for a later pass.
    assertEquals(PhotoFiles.failure(true, 1), capture("capturePhoto", SURVEY, jpeg(), Activity.RESULT_CANCELED).getString("error"));
    // pendingMedia lists the kept photo as ready even though the capture reported a failure.
    JSONObject item = app.reply(app.call("pendingMedia", "{}")).getJSONObject("value").getJSONArray("items").getJSONObject(0);
    assertEquals("ready", item.getString("state"));
    // Acknowledging by the listed id removes the item, so the next listing is empty.
    app.reply(app.call("acknowledgeMedia", new JSONObject().put("id", item.getString("id")).toString()));
    assertEquals(0, app.reply(app.call("pendingMedia", "{}")).getJSONObject("value").getJSONArray("items").length());
  }
  @Test public void watermarkCopyIsServed() throws Exception {
    String id = capture("capturePhoto", SURVEY, jpeg(), Activity.RESULT_OK).getJSONObject("value").getString("id");
    byte[] drawn = jpeg();
    // The drawn copy arrives as a base64 data URL, and the copy served at
    // /__native_media/{id}/watermark is the decoded bytes.
    JSONObject value = app.reply(app.call("saveWatermark", new JSONObject().put("id", id).put("data", "data:image/jpeg;base64," + Base64.encodeToString(drawn, Base64.NO_WRAP)).toString())).getJSONObject("value");
    assertTrue(value.has("watermark"));
    assertArrayEquals(drawn, body("/__native_media/" + id + "/watermark"));
  }
  @Test public void captureErrorsReachThePage() throws Exception {
    String denied = app.call("capturePhoto", SURVEY);
    // Without the camera permission the app asks for it first; denying it ends the call with ok
    // false.
    assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    app.activity.onRequestPermissionsResult(shadowOf(app.activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
    assertFalse(app.reply(denied).getBoolean("ok"));
    // With nothing written, a cancelled camera gives failure(true, 0) and one that returned OK
    // gives failure(false, 0).
    assertEquals(PhotoFiles.failure(true, 0), capture("capturePhoto", SURVEY, null, Activity.RESULT_CANCELED).getString("error"));
    assertEquals(PhotoFiles.failure(false, 0), capture("capturePhoto", SURVEY, null, Activity.RESULT_OK).getString("error"));
    assertEquals("相机没有写入完整JPEG原图", capture("capturePhoto", SURVEY, "not a photo".getBytes(), Activity.RESULT_OK).getString("error"));
    // Ownership is checked before the camera starts; without projectId the error names the missing
    // key.
    assertEquals("缺少采集归属：projectId", app.reply(app.call("capturePhoto", "{\"memberId\":\"M1\"}")).getString("error"));
  }
}
