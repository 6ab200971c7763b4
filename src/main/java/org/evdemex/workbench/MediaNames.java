/*
 * Builds filesystem-safe names for saved photos and recordings and the 44-byte header of a 16 kHz
 * mono 16-bit PCM WAV file.
 */
package org.evdemex.workbench;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 媒体命名和WAV头的安全辅助。 */
final class MediaNames {
  static String segment(String value) {
    // Path separators, control characters and :*?"<>| become "_", and leading and trailing dots
    // are stripped, e.g. "../a" becomes ".._a" and then "_a".
    String safe = (value == null ? "" : value).replaceAll("[\\\\/\\p{Cntrl}:*?\"<>|]", "_").trim().replaceAll("^\\.+|\\.+$", "");
    if (safe.isEmpty()) safe = "未命名";
    // Keeps at most 60 chars, or 59 when char 59 starts a surrogate pair, so the cut never splits
    // a character.
    return safe.substring(0, safe.length() > 60 && Character.isHighSurrogate(safe.charAt(59)) ? 59 : Math.min(60, safe.length()));
  }
  static String filename(String projectName, String building, String unit, String floor, String roomNo,
      long timestamp, String id, boolean audio, boolean watermark) {
    // A single-digit room is zero-padded, "5" to "05"; an empty unit is left out together with its
    // separator.
    roomNo = roomNo == null ? "" : roomNo; if (roomNo.matches("\\d")) roomNo = "0" + roomNo;
    String location = segment(building) + (unit == null || unit.isEmpty() ? "" : "_" + segment(unit))
        + "_" + segment(floor) + "层" + segment(roomNo) + "号";
    String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date(timestamp));
    String kind = audio ? "录音" : watermark ? "水印照片" : "原图";
    // The loop below drops the last code point until the base fits in 160 UTF-8 bytes.
    String base = segment(projectName) + "_" + location;
    while (base.getBytes(StandardCharsets.UTF_8).length > 160) base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
    // Dashes are removed and the first 12 chars kept, e.g. "1a2b-3c4d-5e6f-7a8b" gives
    // "1a2b3c4d5e6f".
    String shortId = id.replace("-", ""); shortId = shortId.substring(0, Math.min(12, shortId.length()));
    return base + "_" + kind + "_" + time + "_" + shortId + (audio ? ".wav" : ".jpg");
  }
  static byte[] wavHeader(long dataLength) {
    // 4294967259 is 2^32−1 minus 36, the largest length for which the RIFF size 36+data still fits
    // in an unsigned 32-bit field.
    if (dataLength < 0 || dataLength > 4294967259L) throw new IllegalArgumentException("录音过大");
    ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN); int data = (int) dataLength;
    // Fields in order: chunk size, fmt size 16, PCM format 1, one channel, 16000 Hz, byte rate
    // 32000 (16000×2), block align 2, 16 bits per sample.
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    return b.array();
  }
}
