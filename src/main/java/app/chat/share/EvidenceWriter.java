/*
 * The per-call evidence event log. Every inspected line (speech, QR, camera text) is appended
 * once, as one JSON line {atEpochMs, side, source, text}, to events.jsonl in the call's capture
 * directory; a line already recorded for the same side and source is skipped, and a call records
 * at most 3000 events. Logs exist only while an evidence recorder runs, and are closed when the
 * call ends.
 */
package app.chat.share;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import app.evidence.CallDirs;
import app.evidence.EvidenceStorage;

public final class EvidenceWriter {
    /** Open logs by CallDirs.keyOf(callId); also the lock every sink is written under. */
    public static final HashMap<String, EvidenceSink> sessions = new HashMap<>();

    private EvidenceWriter() {
    }

    /**
     * Records one inspected line of a call. A null or blank call id or text records nothing; this
     * never throws, so the line's analysis always goes on.
     */
    public static void recordEvent(String callId, String side, String source, String text, long atMs) {
        try {
            EvidenceRecorder recorder = EvidenceRecorder.instance;
            if (recorder == null || callId == null || callId.trim().isEmpty() || text == null || text.trim().isEmpty()) {
                return;
            }
            synchronized (sessions) {
                String key = CallDirs.keyOf(callId);
                EvidenceSink sink = sessions.get(key);
                if (sink == null) {
                    sink = new EvidenceSink(callId, new File(EvidenceStorage.callDir(recorder.filesDir, callId), "events.jsonl"));
                    sessions.put(key, sink);
                }
                if (!sink.discarded && sink.entryCount < 3000
                        && sink.seenKeys.add(side + "|" + source + "|" + normalize(text))) {
                    record(sink, side, source, text, atMs);
                }
            }
        } catch (Throwable t) {
            Log.w("EVIDENCE", "[EVIDENCE] event not recorded: " + t.getMessage());
        }
    }

    /** The form lines are compared in: lower case, runs of white space as one space, trimmed. */
    public static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** Appends one event to the sink's file; the caller holds the sessions lock. */
    public static void record(EvidenceSink sink, String side, String kind, String text, long atMs) {
        sink.entryCount++;
        try {
            sink.file.getParentFile().mkdirs();
            String line = new JSONObject().put("atEpochMs", atMs).put("side", side).put("source", kind).put("text", text) + "\n";
            try (FileOutputStream out = new FileOutputStream(sink.file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("EVIDENCE", "[EVIDENCE] event log write failed: " + e.getMessage());
        }
    }

    /** Closes the call's log at call end; its later lines are not recorded. */
    public static void close(String callId) {
        synchronized (sessions) {
            EvidenceSink sink = sessions.remove(CallDirs.keyOf(callId));
            if (sink != null) sink.discarded = true;
        }
    }
}
