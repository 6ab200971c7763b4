/*
 * Downloads a document the web page asks for, checks its address, redirects, type and size, saves
 * it in the app cache and opens it in another app through a content URI. request reads the URL
 * from the page's JSON and passes it to open, which checks the page and path, runs the download on
 * one background thread, then returns to the UI thread to launch the viewer and reply. The opening
 * flag lets only one download run at a time; open sets it and UI-thread callbacks clear it. close
 * stops the worker.
 */
package org.evdemex.workbench;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Downloads authorised business documents into private cache before handing them to the OS. */
final class NativeDocuments {
  private final MainActivity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * True from an accepted open call until its UI-thread callback ends; any call in between gets a
   * wait message instead.
   */
  private boolean opening;
  NativeDocuments(MainActivity activity) { this.activity = activity; }

  /**
   * Needs the same origin and one of two path shapes, e.g. /api/drawings/12/file passes while
   * /api/drawings/12/download fails.
   */
  static boolean allowed(Uri uri) {
    var path = uri.getPath();
    if (!MainActivity.sameOrigin(uri) || path == null) return false;
    return path.matches("/api/(forms|guide-assets|pending-scans|contract-scans|drawings|material-files)/[\\w/-]+/(file|image|sample-img)")
      || path.matches("/api/projects/[\\w-]+/engineering-media/[\\w-]+/file");
  }

  void request(String replyId, String payload) {
    // A bad JSON payload or a missing url key both end here with the invalid-address reply.
    try { open(Uri.parse(new JSONObject(payload).getString("url")), replyId); }
    catch (Exception error) { activity.reply(replyId, null, "文件地址无效"); }
  }

  void open(Uri uri, String replyId) {
    if (!activity.trustedPage() || !allowed(uri)) { reply(replyId, "文件地址未授权"); return; }
    if (opening) { reply(replyId, "正在准备文件，请稍候"); return; }
    opening = true;
    // The cookie is read before the download starts so it can be compared again just before the
    // viewer opens.
    String cookie = CookieManager.getInstance().getCookie(uri.toString());
    worker.execute(() -> {
      HttpURLConnection connection = null;
      File file = null;
      try {
        Uri current = uri;
        // Allows the first request plus at most three redirects; each target is checked again, and
        // the cookie goes only to same-origin hops.
        for (int redirects = 0; redirects <= 3; redirects++) {
          connection = (HttpURLConnection) new URL(current.toString()).openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
          if (MainActivity.sameOrigin(current) && cookie != null) connection.setRequestProperty("Cookie", cookie);
          int code = connection.getResponseCode();
          if (code == 401) throw new IllegalStateException("登录已失效，请回工作台重新登录");
          if (code == 403) throw new IllegalStateException("没有查看此文件的权限");
          if (code == 404) throw new IllegalStateException("文件不存在或已删除");
          if (code >= 300 && code < 400) {
            String location = connection.getHeaderField("Location");
            current = Uri.parse(new URL(new URL(current.toString()), location).toString());
            boolean tencentCos = "https".equals(current.getScheme()) && current.getHost() != null && current.getHost().endsWith(".myqcloud.com");
            boolean localPreview = "https://workbench.example".startsWith("http://") && MainActivity.sameOrigin(current) && "/__preview/blob".equals(current.getPath());
            if (!allowed(current) && !tencentCos && !localPreview) throw new IllegalStateException("文件跳转地址未授权");
            connection.disconnect(); connection = null; continue;
          }
          if (code != 200) throw new IllegalStateException("文件读取失败，请重试");
          break;
        }
        // If all four responses were redirects, connection is null here, which is reported as too
        // many redirects.
        if (connection == null || connection.getResponseCode() != 200) throw new IllegalStateException("文件跳转过多");
        String contentType = connection.getContentType();
        // Parameters are dropped, so "application/pdf; charset=binary" becomes "application/pdf".
        String mime = contentType == null ? "application/octet-stream" : contentType.split(";")[0];
        // Types such as an HTML error page sent with status 200 are refused rather than saved.
        if (mime.contains("json") || mime.contains("html") || mime.contains("javascript") || mime.contains("svg")) throw new IllegalStateException("服务器没有返回可查看的资料文件");
        String extension = ".bin";
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
          // Takes a dot and 1 to 8 letters or digits before a quote, a semicolon or the end, e.g.
          // filename="plan.PDF" gives ".pdf".
          var matcher = Pattern.compile("\\.([a-zA-Z0-9]{1,8})(?:[\\\";]|$)").matcher(disposition);
          if (matcher.find()) extension = "." + matcher.group(1).toLowerCase(Locale.ROOT);
        }
        if (extension.equals(".bin")) { String guessed = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime); if (guessed != null) extension = "." + guessed; }
        File directory = new File(activity.getCacheDir(), "document-files");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("无法保存下载文件");
        // Each download first deletes cached files older than seven days, 604,800,000 ms.
        File[] oldFiles = directory.listFiles(); if (oldFiles != null) for (File old : oldFiles) if (System.currentTimeMillis() - old.lastModified() > 7L * 24 * 3600000) old.delete();
        file = new File(directory, UUID.randomUUID() + extension);
        // The limit uses the original request path: 80 MiB for engineering media, 30 MiB for the
        // rest. Bytes are counted as they arrive, so a large file stops partway.
        long maxBytes = uri.getPath() != null && uri.getPath().matches("/api/projects/[\\w-]+/engineering-media/[\\w-]+/file") ? 80L * 1024 * 1024 : 30L * 1024 * 1024; long total = 0;
        try (var input = connection.getInputStream(); var output = new FileOutputStream(file)) { byte[] buffer = new byte[32768]; int length; while ((length = input.read(buffer)) != -1) { total += length; if (total > maxBytes) throw new IllegalStateException("文件超过允许的查看大小，请在电脑查看"); output.write(buffer, 0, length); } output.getFD().sync(); }
        if (total == 0) throw new IllegalStateException("文件为空");
        File target = file;
        activity.runOnUiThread(() -> { try {
          if (!activity.trustedPage()) throw new IllegalStateException("页面已退出，文件未打开");
          // If the login cookie changed during the download, the file is deleted and not shown.
          if (!Objects.equals(cookie, CookieManager.getInstance().getCookie(uri.toString()))) { target.delete(); throw new IllegalStateException("登录账号已变化，请重新打开文件"); }
          // The FileProvider authority is the package name plus ".camera-files".
          Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName()+".camera-files", target);
          Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(intent);
          if (replyId != null) activity.reply(replyId, new JSONObject().put("opened", true), null);
        } catch (ActivityNotFoundException error) { reply(replyId, "文件已准备，请安装能查看Word、Excel或PDF的应用后重试");
        } catch (Exception error) { reply(replyId, error.getMessage()); } finally { opening = false; } });
      } catch (Exception error) {
        // Failed or partial files are deleted, and the flag is reset on the UI thread like the
        // success path.
        if (file != null) file.delete();
        activity.runOnUiThread(() -> { opening = false; reply(replyId, error.getMessage() == null ? "文件读取失败，请重试" : error.getMessage()); });
      } finally { if (connection != null) connection.disconnect(); }
    });
  }
  /**
   * Errors go back to the page when there is a reply id, otherwise they are shown as a notice.
   */
  private void reply(String id, String message) { if (id != null) activity.reply(id, null, message); else activity.showNotice(message); }
  /**
   * shutdownNow tries to interrupt a download that is running.
   */
  void close() { worker.shutdownNow(); }
}
