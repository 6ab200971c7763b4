/*
 * Exercises the rule classes directly, with no Robolectric runner. The rules covered are recording
 * matching by number, stamp and time window, the number and window rules for test calls, update
 * validation, and media file naming and staging. Each assertion pins one case, mostly at a
 * boundary.
 */
package org.evdemex.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

/** The rules the jobs rest on, without Android. */
public class RulesTest {
  @Test public void callRecordingsMatchByNumberStampAndWindow() throws Exception {
    // number drops a +86 prefix and separators, leaving national digits; 1234 is too short and
    // gives the empty string.
    assertEquals("13800000000", CallRecordingMatch.number("+86 138-0000-0000"));
    assertEquals("", CallRecordingMatch.number("1234"));
    // Full-width parentheses around the number and a 0086 prefix on the wanted number still match.
    assertTrue(CallRecordingMatch.phoneMatches("张三（138 0000 0000）_20260101093000.m4a", "008613800000000"));
    assertFalse(CallRecordingMatch.phoneMatches("13900000000_20260101093000.m4a", "13800000000"));
    // The stamp is parsed in the default time zone, the same one the file stamps are compared in.
    long start = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse("20260101093000").getTime();
    // The stamp is at the start, the file is modified 5 s later with 100 bytes, and the window
    // runs from the start to 60 s after it, so it matches.
    assertTrue(CallRecordingMatch.matches("13800000000_20260101093000.mp3", "13800000000", start + 5000, 100, start, start + 60000));
    // Month 13 is not a valid stamp, so the name does not match.
    assertFalse(CallRecordingMatch.matches("13800000000_20261301093000.mp3", "13800000000", start + 5000, 100, start, start + 60000));
    // A file modified exactly at the end of the window matches, but one 2 s past it does not.
    assertTrue(CallRecordingMatch.matches("13800000000_20260101093000.mp3", "13800000000", start + 60000, 100, start, start + 60000));
    assertFalse(CallRecordingMatch.matches("13800000000_20260101093000.mp3", "13800000000", start + 62000, 100, start, start + 60000));
    // A 21 MiB file is refused although everything else matches.
    assertFalse(CallRecordingMatch.matches("13800000000_20260101093000.mp3", "13800000000", start + 5000, 21 * 1024 * 1024, start, start + 60000));
    // A .txt name is refused however well its number and stamp fit.
    assertFalse(CallRecordingMatch.matches("13800000000_20260101093000.txt", "13800000000", start + 5000, 100, start, start + 60000));
  }
  @Test public void testCallsKeepTheirPrefixAndWindow() {
    // samePhone ignores spaces but treats a +86 prefix as a different number.
    assertFalse(CallTestPolicy.samePhone("+8613800000000", "13800000000"));
    assertTrue(CallTestPolicy.samePhone("138 0000 0000", "13800000000"));
    // With the window from 100000 to 200000, 70000 is accepted and 69999, one ms earlier, is not;
    // 200001, one ms past the end, is refused.
    assertTrue(CallTestPolicy.inWindow(70000, 100000, 200000));
    assertFalse(CallTestPolicy.inWindow(69999, 100000, 200000));
    assertFalse(CallTestPolicy.inWindow(200001, 100000, 200000));
  }
  @Test public void updatesMustBeNewerAndMatchTheirChannel() {
    assertFalse(UpdatePolicy.newer(14, 14));
    String apk = "https://apps.example/assets/apk/workbench-v1.2.3.apk", sha = "ab".repeat(32);
    // validate returns the APK URL when every field fits. A preview version name fails on the
    // release channel. A version of 1.2.4 no longer matches the v1.2.3 in the URL. Changing 29 to
    // 28 fails the file check.
    assertEquals(apk, UpdatePolicy.validate("org.evdemex.workbench", "org.evdemex.workbench", "release", 15, "1.2.3", apk, sha, 10, 29, UpdatePolicy.CERTIFICATE));
    assertEquals("更新渠道不匹配", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate("org.evdemex.workbench", "org.evdemex.workbench", "release", 15, "1.2.3-preview", apk, sha, 10, 29, UpdatePolicy.CERTIFICATE)).getMessage());
    assertEquals("更新下载地址无效", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate("org.evdemex.workbench", "org.evdemex.workbench", "release", 15, "1.2.4", apk, sha, 10, 29, UpdatePolicy.CERTIFICATE)).getMessage());
    assertEquals("更新文件信息无效", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate("org.evdemex.workbench", "org.evdemex.workbench", "release", 15, "1.2.3", apk, sha, 10, 28, UpdatePolicy.CERTIFICATE)).getMessage());
    // A package ending in .preview reads preview.json from the update host.
    assertEquals("https://apps.example/assets/apk/preview.json", UpdatePolicy.manifestUrl("org.evdemex.workbench.preview"));
  }
  @Test public void namesAndFilesStaySafe() throws Exception {
    // segment turns path separators into underscores so ../a/b cannot climb, and .. alone becomes
    // the placeholder name.
    assertEquals("_a_b", MediaNames.segment("../a/b"));
    assertEquals("未命名", MediaNames.segment(".."));
    // Room 7 on floor 3 is padded to 07 and labelled with 层 and 号 after the building.
    assertTrue(MediaNames.filename("T", "1栋", "", "3", "7", 0, "0123456789abcdef", false, false).contains("_1栋_3层07号_原图_"));
    assertThrows(IllegalArgumentException.class, () -> MediaNames.wavHeader(-1));
    // stage refuses a name that climbs out of the folder with ..
    assertThrows(IllegalArgumentException.class, () -> PhotoFiles.stage(new File("x"), "../etc/passwd"));
    // With a count of 5, both flags give the same text.
    assertEquals(PhotoFiles.failure(false, 5), PhotoFiles.failure(true, 5));
  }
}
