/*
 * Robolectric tests of the document and app update bridge calls against a stub server rooted in a
 * temporary directory. Each test writes files into that directory, calls the bridge through
 * Workbench, and checks the reply's value or error text, or the intent the activity started. The
 * document tests follow a file both as a bridge call and as a link on the page; the update tests
 * cover a good manifest and several rejected ones.
 */
package org.evdemex.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsAndUpdatesTest {
  /**
   * A manifest that should pass: versionCode 15 is above the installed 14, and the certificate is
   * UpdatePolicy.CERTIFICATE. sha256 is 64 hex characters. Tests derive failing manifests from it
   * with replace.
   */
  static final String RELEASE = "{\"schema\":1,\"packageId\":\"org.evdemex.workbench\",\"channel\":\"release\",\"versionCode\":15,\"versionName\":\"0.1.14\",\"apkUrl\":\"https://apps.example/assets/apk/workbench-v0.1.14.apk\",\"sha256\":\"" + "ab".repeat(32) + "\",\"size\":1000,\"minSdk\":29,\"certificateSha256\":\"" + UpdatePolicy.CERTIFICATE + "\"}";
  final Workbench app = new Workbench();
  final File server;
  /**
   * Each test instance gets its own server directory, so files served in one test are not seen by
   * another.
   */
  public DocumentsAndUpdatesTest() throws IOException { server = ServerStub.start(Files.createTempDirectory("server").toFile()); }

  /**
   * Creates parent directories so that nested API paths can be served.
   */
  void serve(String path, String body) throws IOException { File file = new File(server, path); file.getParentFile().mkdirs(); Files.writeString(file.toPath(), body); }
  /**
   * Makes one bridge call and returns the page's reply, which holds ok with either value or error.
   */
  JSONObject call(String name, String payload) throws Exception { return app.reply(app.call(name, payload)); }
  static String document(String path) { return new JSONObject(java.util.Map.of("url", "https://workbench.example" + path)).toString(); }

  @Test public void documentIsDownloadedAndOpenedInAViewer() throws Exception {
    // Served as file.pdf while the request path has no extension; the viewer must still get the
    // PDF type and the exact bytes.
    serve("api/forms/F1/file.pdf", "%PDF-1.4 plan");
    assertTrue(call("openDocument", document("/api/forms/F1/file")).getBoolean("ok"));
    Intent viewer = shadowOf(app.activity).getNextStartedActivity();
    assertEquals("application/pdf", viewer.getType());
    assertArrayEquals("%PDF-1.4 plan".getBytes(StandardCharsets.UTF_8), app.activity.getContentResolver().openInputStream(viewer.getData()).readAllBytes());
    // A document link on the page opens the same way.
    assertTrue(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web, Workbench.request("GET", "/api/forms/F1/file", true)));
    // Waits up to 50 settle rounds for the second viewer to start. Only the authority is compared,
    // not the full URI.
    for (int i = 0; i < 50 && shadowOf(app.activity).peekNextStartedActivity() == null; i++) app.settle();
    assertEquals(Uri.parse(viewer.getData().toString()).getAuthority(), shadowOf(app.activity).getNextStartedActivity().getData().getAuthority());
  }
  @Test public void documentErrorsReachThePage() throws Exception {
    // Three failures in turn: a path outside the allowed ones, a missing file, and a response that
    // is HTML rather than a document.
    assertEquals("文件地址未授权", call("openDocument", document("/api/other")).getString("error"));
    assertEquals("文件不存在或已删除", call("openDocument", document("/api/forms/NONE/file")).getString("error"));
    serve("api/drawings/D1/file.html", "<html>login</html>");
    assertEquals("服务器没有返回可查看的资料文件", call("openDocument", document("/api/drawings/D1/file")).getString("error"));
  }
  @Test public void updateIsCheckedThenOpened() throws Exception {
    // The installed build reports versionCode 14, one below the served manifest.
    assertEquals(14, call("appInfo", "{}").getJSONObject("value").getInt("versionCode"));
    serve("assets/apk/release.json", RELEASE);
    JSONObject check = call("checkAppUpdate", "{}").getJSONObject("value");
    assertTrue(check.getBoolean("available"));
    assertTrue(call("openAppUpdate", "{}").getBoolean("ok"));
    assertEquals(Uri.parse("https://apps.example/assets/apk/workbench-v0.1.14.apk"), shadowOf(app.activity).getNextStartedActivity().getData());
  }
  @Test public void updateErrorsReachThePage() throws Exception {
    // Opening an update before any successful check is refused.
    assertEquals("请先检查更新", call("openAppUpdate", "{}").getString("error"));
    // A manifest with a different certificate digest is rejected.
    serve("assets/apk/release.json", RELEASE.replace(UpdatePolicy.CERTIFICATE, "00".repeat(32)));
    assertEquals("更新签名不匹配", call("checkAppUpdate", "{}").getString("error"));
    // A versionCode below the installed 14 is rejected, and the failed check leaves nothing to
    // open.
    serve("assets/apk/release.json", RELEASE.replace("\"versionCode\":15", "\"versionCode\":13"));
    assertEquals("更新服务版本较旧，请稍后再检查", call("checkAppUpdate", "{}").getString("error"));
    assertEquals("请先检查更新", call("openAppUpdate", "{}").getString("error"));
    // With no manifest served, the check reports that the update service cannot be reached.
    new File(server, "assets/apk/release.json").delete();
    assertEquals("暂时无法连接更新服务，请稍后重试", call("checkAppUpdate", "{}").getString("error"));
  }
}
