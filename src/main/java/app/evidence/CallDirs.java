/*
 * Names a call's storage. dirName turns a call id into the directory name used for its turns,
 * audio, frames and pending clips; keyOf gives the key of its open evidence log in
 * EvidenceWriter.sessions. Both are the same safe form, so every part of the app that files
 * something under a call finds the same name.
 */
package app.evidence;

public final class CallDirs {
    private CallDirs() {
    }

    /**
     * The call id with every character other than letters, digits, ".", "_" and "-" replaced by
     * "_", cut to 80 characters; a null or blank id gives "unknown". For example "call/42 a" gives
     * "call_42_a".
     */
    public static String dirName(String callId) {
        if (callId == null || callId.trim().isEmpty()) return "unknown";
        String safe = callId.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // "." and ".." would name the parent directories
        if (safe.equals(".") || safe.equals("..")) safe = safe.replace('.', '_');
        return safe.length() > 80 ? safe.substring(0, 80) : safe;
    }

    /** The key of the call's entry in EvidenceWriter.sessions. */
    public static String keyOf(String callId) {
        return dirName(callId);
    }
}
