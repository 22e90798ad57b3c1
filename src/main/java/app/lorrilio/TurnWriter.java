/*
 * Writes a call's turns into dir (call_turns/<call dir>): each turn as turn-NNNN.wav (16 kHz mono
 * s16le behind a 44-byte header) and turn-NNNN.json, the pending turn TurnTranscriber reads.
 */
package app.lorrilio;

import app.evidence.AtomicFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * count has no locking; in TurnSession, write is called only from the single encode executor.
 */
public final class TurnWriter {
    public final File dir;
    public final String callId;
    public final long sessionStartEpochMs;
    public final List<String> languages;
    /**
     * Turns written so far. It starts at 0 and is raised before naming, so the first turn is
     * turn-0001 and turn 10000 gets five digits.
     */
    public int count;

    public TurnWriter(File dir, String callId, long sessionStartEpochMs, List<String> languages) {
        this.dir = dir;
        this.callId = callId;
        this.sessionStartEpochMs = sessionStartEpochMs;
        this.languages = languages;
    }

    // Writes the turn's WAV, then its JSON, and returns the JSON file.
    public File write(short[] pcm, long startMs, long speechMs) throws IOException, JSONException {
        dir.mkdirs();
        count++;
        String name = String.format(Locale.ROOT, "turn-%04d", count);
        // The WAV is written before the JSON, so a pending JSON never names a WAV that is not yet
        // on disk.
        AtomicFileWriter.write(new File(dir, name + ".wav"), wav(pcm));
        JSONObject turn = new JSONObject()
                .put("file", name + ".wav")
                .put("callId", callId)
                .put("sessionStartEpochMs", sessionStartEpochMs)
                .put("startMs", startMs)
                .put("speechMs", speechMs)
                .put("speaker", "LOCAL")
                .put("status", "PENDING");
        // Null or empty languages leave sttLanguages out of the JSON.
        if (languages != null && !languages.isEmpty()) {
            turn.put("sttLanguages", new JSONArray(languages));
        }
        File json = new File(dir, name + ".json");
        AtomicFileWriter.write(json, turn.toString(2).getBytes(StandardCharsets.UTF_8));
        return json;
    }

    public static byte[] wav(short[] pcm) {
        // A 44-byte header then two bytes per sample; 1600 samples give a 3244-byte array.
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 plus the data bytes, 3236 for 1600
        // samples). Then come PCM format 1, one channel, 16000 Hz, 32000 bytes per second, 2-byte
        // frames of 16 bits, and the data length.
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2);
        // The short view begins at the buffer's position, byte 44, and keeps little-endian order,
        // so the samples land right after the header.
        out.asShortBuffer().put(pcm);
        return out.array();
    }
}
