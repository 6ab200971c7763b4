/*
 * Decides whether an audio file's name, size and modification time fit a given phone call. number
 * normalizes phone strings; phoneMatches looks for the number inside bracketed groups of the name
 * or before its last underscore. matches combines that with limits on call length, file size and
 * extension, and a 14-digit timestamp placed right before the extension.
 */
package org.evdemex.workbench;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CallRecordingMatch {
    static String number(String value) {
        // Removes spaces, hyphens and both ASCII and full-width parentheses.
        String normalized = value == null ? "" : value.replaceAll("[ ()（）-]", "");
        // Strip a +86 or 0086 prefix from mainland mobile numbers so national
        // and international forms compare equal.
        if (normalized.matches("\\+861[0-9]{10}")) normalized = normalized.substring(3);
        else if (normalized.matches("00861[0-9]{10}")) normalized = normalized.substring(4);
        // An empty result marks an invalid number, so it never equals a valid one.
        return normalized.matches("\\+?[0-9]{5,20}") ? normalized : "";
    }

    static boolean phoneMatches(String name, String phone) {
        String expected = number(phone);
        if (expected.isEmpty() || name == null) return false;
        // Accepts either bracket width around 5 to 40 phone characters.
        Matcher contact = Pattern.compile("[（(]([+0-9 ()-]{5,40})[）)]").matcher(name);
        while (contact.find()) if (expected.equals(number(contact.group(1)))) return true;
        int separator = name.lastIndexOf('_');
        return separator > 0 && expected.equals(number(name.substring(0, separator)));
    }
    static boolean matches(String name, String phone, long modified, long size, long startedMs, long endedMs) {
        // The call may last at most 2 hours and the file must be 1 byte to 20 MiB.
        if (startedMs <= 0 || endedMs < startedMs || endedMs - startedMs > 2 * 60 * 60 * 1000L
                || size <= 0 || size > 20 * 1024 * 1024
                || name == null || !name.toLowerCase(Locale.ROOT)
                    .matches(".*\\.(mp3|m4a|mp4|wav|ogg|webm)$")
                || !phoneMatches(name, phone)) return false;
        Matcher timestamp = Pattern.compile("_(\\d{14})(?:\\.[^.]+)$").matcher(name);
        if (!timestamp.find()) return false;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            // Non-lenient parsing rejects impossible values such as month 13 instead of rolling
            // them over.
            parser.setLenient(false);
            long started = parser.parse(timestamp.group(1)).getTime();
            // The name has one-second resolution, so the start may sit up to 999 ms early; the
            // file may be modified up to 1.5 s after the call ends.
            long startWindow = startedMs - 999;
            return started >= startWindow && started <= endedMs
                && modified >= startWindow
                && modified <= endedMs + 1500;
        } catch (Exception ignored) {
            return false;
        }
    }
}
