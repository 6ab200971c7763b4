/*
 * Derives the update channel and manifest address from the package name and checks a fetched
 * update description against the installed app. `channel` accepts exactly two package names and
 * throws for any other, so `manifestUrl` and `validate` also reject unknown packages. `validate`
 * rebuilds the one accepted APK address from the version and channel. It then checks hash format,
 * size, SDK range and signing certificate, and returns that rebuilt address.
 */
package org.evdemex.workbench;

import java.net.URI;

final class UpdatePolicy {
    static final String ORIGIN = "https://apps.example";
    static final String CERTIFICATE = "f61c4384c9c13a22c1fdf5ed35291bb0674525d7851925849b05188c9d914acc";

    static String channel(String packageName) {
        if ("org.evdemex.workbench".equals(packageName)) return "release";
        if ("org.evdemex.workbench.preview".equals(packageName)) return "preview";
        throw new IllegalArgumentException("应用版本不受支持");
    }

    static String manifestUrl(String packageName) {
        return ORIGIN + "/assets/apk/" + channel(packageName) + ".json";
    }

    static boolean newer(int currentCode, int latestCode) {
        return latestCode > currentCode;
    }

    static String validate(String installedPackage, String latestPackage, String latestChannel,
                           int latestCode, String latestVersion, String apkUrl, String sha256, long size, int minSdk, String certificate) {
        if (!installedPackage.equals(latestPackage) || !channel(installedPackage).equals(latestChannel)) {
            throw new IllegalArgumentException("更新包与当前应用不匹配");
        }
        if (latestCode < 1 || latestVersion == null || !latestVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-preview)?")) {
            throw new IllegalArgumentException("更新版本信息无效");
        }
        boolean preview = "preview".equals(latestChannel);
        // A preview channel needs the `-preview` suffix and release forbids it; for example,
        // `1.2.3-preview` on channel release throws here.
        if (preview != latestVersion.endsWith("-preview")) {
            throw new IllegalArgumentException("更新渠道不匹配");
        }
        String plain = latestVersion.replace("-preview", "");
        // For `1.2.3-preview` this gives `ORIGIN` plus `/assets/apk/workbench-preview-v1.2.3.apk`;
        // for release `1.2.3` it gives `workbench-v1.2.3.apk`.
        String expected = ORIGIN + "/assets/apk/workbench-" + (preview ? "preview-" : "") + "v" + plain + ".apk";
        if (!expected.equals(apkUrl)) {
            throw new IllegalArgumentException("更新下载地址无效");
        }
        URI uri = URI.create(apkUrl);
        if (!"https".equals(uri.getScheme()) || !"apps.example".equals(uri.getHost()) || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("更新下载地址无效");
        }
        // Size must lie between 1 byte and 50 MiB (52,428,800 bytes), and minSdk between 29 and
        // 100 inclusive.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || size < 1 || size > 50L * 1024L * 1024L || minSdk < 29 || minSdk > 100) {
            throw new IllegalArgumentException("更新文件信息无效");
        }
        if (!CERTIFICATE.equals(certificate)) {
            throw new IllegalArgumentException("更新签名不匹配");
        }
        return expected;
    }
}
