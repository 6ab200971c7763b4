/*
 * Handles three bridge messages from the activity: reporting the installed version, checking a
 * remote release manifest, and opening the APK download in a browser. A check runs on one
 * background thread: it fetches a size-capped JSON manifest, validates it, and on success stores
 * it with an elapsed-realtime timestamp in volatile fields. Opening a download reads that shared
 * state, so it needs a successful check from the last 30 minutes whose version code is newer. Each
 * outcome is answered through activity.reply with either a result object or an error message.
 */
package org.evdemex.workbench;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    private static final int CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, measured with SystemClock.elapsedRealtime so wall-clock
     * changes cannot extend or shorten it.
     */
    private static final long AVAILABLE_TTL = 30 * 60 * 1000;

    private final MainActivity activity;
    /**
     * A single thread makes concurrent checks run one after another instead of racing on latest
     * and checkedAt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker writes it while openAppUpdate reads it on the calling thread.
     */
    private volatile JSONObject latest;
    private volatile long checkedAt;

    AppUpdates(MainActivity activity) { this.activity = activity; }

    /**
     * Returns true for the three handled messages and false otherwise, so the caller can try other
     * handlers; for checkAppUpdate the reply comes later from the worker.
     */
    boolean request(String callbackId, String message) {
        if ("appInfo".equals(message)) {
            try { activity.reply(callbackId, info(), null); }
            catch (Exception ignored) { activity.reply(callbackId, null, "无法读取应用版本"); }
            return true;
        }
        if ("checkAppUpdate".equals(message)) {
            worker.execute(() -> {
                // Clearing first means a failed or rejected check also blocks openAppUpdate until
                // a later check succeeds.
                latest = null;
                checkedAt = 0;
                try {
                    JSONObject release = readRelease();
                    // A missing or mistyped field makes getString/getInt throw JSONException,
                    // which is not an IllegalArgumentException and so lands in the generic
                    // connection-error reply.
                    String url = UpdatePolicy.validate(BuildConfig.APPLICATION_ID,
                        release.getString("packageId"), release.getString("channel"),
                        release.getInt("versionCode"), release.getString("versionName"),
                        release.getString("apkUrl"), release.getString("sha256"),
                        release.getLong("size"), release.getInt("minSdk"),
                        release.getString("certificateSha256"));
                    if (release.getInt("schema") != 1 || release.optString("notes").length() > 4000)
                        throw new IllegalArgumentException("更新版本信息无效");
                    if (release.getInt("minSdk") > Build.VERSION.SDK_INT)
                        throw new IllegalArgumentException("新版暂不支持这台手机的安卓版本");
                    boolean available = UpdatePolicy.newer(CURRENT_VERSION_CODE, release.getInt("versionCode"));
                    // Same downgrade protection for up-to-date and update-available responses.
                    if (release.getInt("versionCode") < CURRENT_VERSION_CODE)
                        throw new IllegalArgumentException("更新服务版本较旧，请稍后再检查");
                    // Stored even when no update is available; openAppUpdate then refuses it
                    // through its own newer check.
                    latest = release;
                    checkedAt = SystemClock.elapsedRealtime();
                    activity.reply(callbackId, info()
                        .put("available", available)
                        .put("latestVersion", release.getString("versionName"))
                        .put("notes", release.optString("notes"))
                        .put("apkUrl", url), null);
                } catch (IllegalArgumentException error) {
                    // IllegalArgumentException messages are user-facing text and are passed
                    // through unchanged.
                    activity.reply(callbackId, null, error.getMessage());
                } catch (Exception ignored) {
                    activity.reply(callbackId, null, "暂时无法连接更新服务，请稍后重试");
                }
            });
            return true;
        }
        if ("openAppUpdate".equals(message)) {
            // Read the volatile field once so the checks and the URL use the same manifest even if
            // a new check clears it meanwhile.
            JSONObject release = latest;
            try {
                // Even bridge messages must have a fresh, validated manifest.
                if (release == null || SystemClock.elapsedRealtime() - checkedAt > AVAILABLE_TTL
                    || !UpdatePolicy.newer(CURRENT_VERSION_CODE, release.getInt("versionCode")))
                    throw new IllegalArgumentException("请先检查更新");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(release.getString("apkUrl"))).addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
                activity.reply(callbackId, new JSONObject().put("opened", true), null);
            } catch (IllegalArgumentException error) {
                activity.reply(callbackId, null, error.getMessage());
            } catch (Exception ignored) {
                activity.reply(callbackId, null, "无法打开下载，请确认手机已安装浏览器");
            }
            return true;
        }
        return false;
    }

    /**
     * Base object for the appInfo reply; checkAppUpdate adds its fields to a fresh copy.
     */
    private static JSONObject info() throws Exception {
        return new JSONObject().put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", CURRENT_VERSION_CODE)
            .put("packageId", BuildConfig.APPLICATION_ID)
            .put("channel", UpdatePolicy.channel(BuildConfig.APPLICATION_ID));
    }

    private static JSONObject readRelease() throws Exception {
        URL url = new URL(UpdatePolicy.manifestUrl(BuildConfig.APPLICATION_ID));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A redirect therefore yields a non-200 code and is rejected below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("更新服务不可用");
            // An unknown length is reported as -1 and passes here; the read loop still enforces
            // the cap.
            if (connection.getContentLengthLong() > 64 * 1024)
                throw new IllegalArgumentException("更新信息过大");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing: 63 KiB buffered plus a 4096-byte read gives 68,608 >
                    // 65,536 and throws, while a body of exactly 65,536 bytes is accepted.
                    if (output.size() + count > 64 * 1024) throw new IllegalArgumentException("更新信息过大");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * shutdownNow interrupts a running check, and clearing latest makes later openAppUpdate calls
     * fail.
     */
    void close() {
        worker.shutdownNow();
        latest = null;
    }
}
