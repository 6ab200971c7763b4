/*
 * Maps a photo id to a `.jpg` file, checks that a written photo has JPEG start and end markers,
 * and picks a user message when capture fails. The id check in `stage` allows only lowercase hex
 * digits and hyphens in a UUID layout, so the name cannot carry path separators.
 */
package org.evdemex.workbench;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class PhotoFiles {
    static File stage(File directory, String photoId) {
        if (photoId == null || !photoId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IllegalArgumentException("照片标识无效");
        }
        return new File(directory, photoId + ".jpg");
    }

    static void validate(File photo) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(photo, "r")) {
            long length = file.length();
            // A complete JPEG starts with the SOI marker and ends with the EOI marker.
            if (length < 4 || file.read() != 0xFF || file.read() != 0xD8) {
                throw new IOException("相机没有写入完整JPEG原图");
            }
            // Reads the last two bytes; the length-below-4 check above keeps this offset past the
            // start marker.
            file.seek(length - 2L);
            if (file.read() != 0xFF || file.read() != 0xD9) {
                throw new IOException("原图写入尚未完成");
            }
        }
    }

    static String failure(boolean cancelled, long partialLength) {
        // Partial data wins over cancellation, so a cancelled capture that still wrote bytes
        // reports the kept file.
        if (partialLength > 0) return "照片保存未完成，已有原文件保留；请检查剩余空间后重新进入扫楼恢复";
        if (cancelled) return "已取消拍照，未收到照片；如已按快门，请在相机中点确认或勾号后返回";
        return "相机未返回原图，请重试并在相机中点确认或勾号";
    }
}
