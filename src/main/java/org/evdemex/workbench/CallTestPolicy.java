package org.evdemex.workbench;

final class CallTestPolicy {
    static String phone(String value) {
        // Unlike CallRecordingMatch.number, this keeps +86 and 0086 prefixes, so both forms of a
        // number are not treated as the same.
        String normalized = value.replaceAll("[ ()-]", "");
        // Restricting the test calls to real multi-digit numbers rejects
        // short codes and special dial commands.
        if (!normalized.matches("\\+?[0-9]{5,20}"))
            throw new IllegalArgumentException("请输入完整电话号码，不支持短号或特殊拨号指令");
        return normalized;
    }

    static boolean samePhone(String pending, String completed) {
        try { return phone(pending).equals(phone(completed)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static boolean inWindow(long timestamp, long start, long end) {
        // Allows 30,000 ms before start and no slack after end.
        return timestamp >= start - 30000 && timestamp <= end;
    }
}
