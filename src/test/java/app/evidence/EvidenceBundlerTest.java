/*
 * Tests the static helpers of EvidenceBundler on fixtures written to a temporary folder: cutting a
 * PCM window out of timed WAV segments, choosing flagged screen frames without near-duplicates,
 * reading transcript turns into side-labelled lines, and building an incident package once while
 * refusing it when stored evidence is over a size cap.
 */
package app.evidence;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.share.CallSession;
import app.chat.share.EvidenceDetection;
import app.chat.share.EvidenceRecorderTest;
import app.tasks.DispatchFunction;
import kotlin.Pair;
import kotlin.io.FilesKt;

@RunWith(RobolectricTestRunner.class)
public class EvidenceBundlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioWindowPlacesSegmentsByStartAndLeavesGapsSilent() throws Exception {
        File audio = tmp.newFolder("audio");
        EvidenceRecorderTest.segment(audio, 1000, (short) 1, 80000);   // 1.0 s - 6.0 s
        EvidenceRecorderTest.segment(audio, 5000, (short) 2, 80000);   // 5.0 s - 10.0 s, overwrites 5-6 s
        EvidenceRecorderTest.segment(audio, 20000, (short) 9, 0);      // header only: skipped
        FilesKt.writeText(new File(audio, "notes.wav"), "x", StandardCharsets.UTF_8);
        // The window 2000 to 12000 ms is 10 s, returned as 10 * 16000 * 2 = 320000 values, so each
        // second spans 32000 entries and time t sits at (t - 2000) * 32, e.g. 5000 ms at 96000.
        short[] pcm = EvidenceBundler.extractAudioWindow(2000, 12000, audio);
        assertEquals(10 * 16000 * 2, pcm.length);
        assertEquals(1, pcm[0]);
        assertEquals(1, pcm[2 * 16000 * 3 - 1]);       // 4.999 s
        assertEquals(2, pcm[2 * 16000 * 3]);           // 5.0 s
        assertEquals(0, pcm[2 * 16000 * 8]);           // 10.0 s: no segment
        // A window that no segment with samples overlaps gives null rather than silence.
        assertNull(EvidenceBundler.extractAudioWindow(30000, 40000, audio));
    }

    /**
     * Writes the JSON sidecar for one frame, named side plus time, and returns it.
     */
    private static JSONObject frame(File dir, long at, String side, String hash, String text) throws Exception {
        JSONObject json = new JSONObject().put("file", side + at + ".jpg").put("atEpochMs", at).put("side", side)
                .put("dhash", hash).put("ocrLatin", text);
        FilesKt.writeText(new File(dir, side + at + ".json"), json.toString(), StandardCharsets.UTF_8);
        return json;
    }

    @Test
    public void framesAreTheFlaggedOnesInTheWindowWithoutLookAlikes() throws Exception {
        File dir = tmp.newFolder("frames");
        // The hex of -2L differs from that of -1L only in the lowest bit.
        frame(dir, 100, "USER", Long.toHexString(-2L), "pay to riya 98765");      // one bit away: dropped
        frame(dir, 200, "USER", Long.toHexString(-1L), "pay to riya 98765 now");
        frame(dir, 300, "HOST", Long.toHexString(-1L), "pay to riya 98765");      // other side: kept
        // Not in the flagged set, so never chosen; the frame at 9000 below is flagged but past the
        // window end of 1000.
        frame(dir, 400, "USER", "0", "unflagged");
        frame(dir, 9000, "USER", "1", "outside the window");
        Set<Pair<Long, String>> flagged = Set.of(new Pair<>(100L, "USER"), new Pair<>(200L, "USER"),
                new Pair<>(300L, "HOST"), new Pair<>(9000L, "USER"));
        LinkedHashMap<Pair<Long, String>, String> texts = new LinkedHashMap<>();
        for (Pair<Long, String> key : flagged) texts.put(key, "riya 98765 " + key.getFirst());
        List<JSONObject> kept = EvidenceBundler.selectFrames(dir, 0, 1000, flagged, texts);
        // Of the two USER frames one bit apart only one stays; the HOST frame with the same hash
        // stays because look-alikes are dropped only within one side.
        assertEquals(2, kept.size());
        assertEquals(200, kept.get(0).getLong("atEpochMs"));   // the one with most text is chosen first
        assertEquals("HOST", kept.get(1).getString("side"));
        // Sixteen hex digits parse as an unsigned 64-bit value, so all f's give -1; non-hex gives
        // null.
        assertEquals(Long.valueOf(-1L), DhashParser.parse("ffffffffffffffff"));
        assertNull(DhashParser.parse("zz"));
    }

    @Test
    public void transcriptTakesTurnsStartingInTheWindow() throws Exception {
        File dir = tmp.newFolder("turns");
        // Each name is the turn's absolute start, since startMs is written as the name minus the
        // session start of 1000.
        String[][] turns = {{"1000", "LOCAL", "first"}, {"41000", "REMOTE", " second "}, {"41001", "LOCAL", "late"}, {"2000", "LOCAL", " "}};
        for (String[] t : turns) {
            FilesKt.writeText(new File(dir, t[0] + ".json"), new JSONObject().put("sessionStartEpochMs", 1000)
                    .put("startMs", Long.parseLong(t[0]) - 1000).put("speaker", t[1]).put("text", t[2]).toString(), StandardCharsets.UTF_8);
        }
        // Window 1000 to 41000 keeps the turns at 1000 and 41000, drops 41001 and the blank turn,
        // maps LOCAL to HOST and REMOTE to USER, and trims the text.
        JSONArray lines = EvidenceBundler.loadTranscript(1000, 41000, dir);
        assertEquals(2, lines.length());
        assertEquals("HOST", lines.getJSONObject(0).getString("side"));
        assertEquals("second", lines.getJSONObject(1).getString("text"));
        assertEquals("USER", lines.getJSONObject(1).getString("side"));
    }

    @Test
    public void packageIsBuiltOnceAndRefusedOverTheCap() throws Exception {
        File files = tmp.newFolder("files");
        File out = new File(files, "evidence_out");
        CallSession session = new CallSession("c 1", 100000, false);
        session.add(new EvidenceDetection(100000, "USER", "STT", List.of(new Pair("ASK_CONTACT", 0.5f)),
                List.of(new Pair("PHONE", "98******10")), "mera number"), false);
        Map<String, String> info = Map.of("appVersion", "1.2", "version", "7");
        File pkg = EvidenceBundler.buildEvidencePackage(session, files, info, 5L, null, new DispatchFunction(22), out);
        JSONObject m = new JSONObject(FilesKt.readText(new File(pkg, "manifest.json"), StandardCharsets.UTF_8));
        // The incident id is the call id with its space turned to an underscore, then the session
        // start.
        assertEquals("c_1_100000", pkg.getName());
        assertEquals("7", m.getString("version"));      // info wins over built fields
        // 75000 is 25 s before the 100000 ms start.
        assertEquals(75000, m.getLong("windowStartMs"));
        // No audio folder exists, so audio is null.
        assertTrue(m.isNull("audio"));
        assertEquals("98******10", m.getJSONArray("detections").getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("masked"));
        // A second call with other info returns the same directory, so an existing package is not
        // rebuilt.
        assertEquals(pkg, EvidenceBundler.buildEvidencePackage(session, files, Map.of(), 6L, null, new DispatchFunction(22), out));

        new File(files, "evidence_held").mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(files, "evidence_held/old.bin"), "rw")) {
            // A 201 MiB file under evidence_held puts stored evidence over the cap.
            big.setLength(201L * 1024 * 1024);
        }
        CallSession next = new CallSession("c 1", 300000, false);
        assertNull(EvidenceBundler.buildEvidencePackage(next, files, info, 7L, null, new DispatchFunction(22), out));
        // A refused build leaves neither the final directory nor a .tmp one.
        assertFalse(new File(out, next.incidentId).exists());
        assertFalse(new File(out, next.incidentId + ".tmp").exists());
    }
}
