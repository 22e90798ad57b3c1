/*
 * Where a call's captured evidence lives: filesDir/evidence_calls/<CallDirs.dirName(callId)>, with
 * the audio segments in audio/ and the saved camera frames in frames/. Transcript turns stay in
 * filesDir/call_turns/<the same name>, where TurnTranscriber writes them.
 */
package app.evidence;

import java.io.File;

public final class EvidenceStorage {
    /** Directory under filesDir that holds one capture directory per call. */
    public static final String CALLS_DIR = "evidence_calls";

    private EvidenceStorage() {
    }

    /** The call's capture directory, whether or not it exists yet. */
    public static File callDir(File filesDir, String callId) {
        return new File(new File(filesDir, CALLS_DIR), CallDirs.dirName(callId));
    }

    /** The call's capture directory, or null when nothing was captured for it. */
    public static File shardDir(File filesDir, String callId) {
        File dir = callDir(filesDir, callId);
        return dir.isDirectory() ? dir : null;
    }

    /** The name of the call's directory under filesDir/call_turns. */
    public static String turnsDirName(String callId) {
        return CallDirs.dirName(callId);
    }
}
