/*
 * Tests EvidenceRecorder on the Robolectric files directory. Capture files (WAV segments, saved
 * frames with their JSON, transcript turns) are written by hand, and detections are fed in through
 * PiiDetector or as hand-built jobs. The tests then read back the packages written under
 * evidence_out or evidence_held. The recorder does its work on its own executor. drain() queues a
 * marker job and waits for it. tearDown shuts the executor down and clears the static instance, so
 * no recorder outlives a test.
 */
package app.chat.share;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pii.Lexicon;
import app.evidence.CallDirs;
import app.evidence.EvidenceStorage;
import app.pii.Detection;
import app.pii.PiiDetector;
import app.pii.PolicyValue;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.FilesKt;

@RunWith(RobolectricTestRunner.class)
public class EvidenceRecorderTest {
    private Context app;
    private File files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        EvidenceRecorder.instance = null;
    }

    @After
    public void tearDown() {
        if (EvidenceRecorder.instance != null) EvidenceRecorder.instance.executor.shutdownNow();
        EvidenceRecorder.instance = null;
    }

    /** A 16 kHz stereo segment of `frames` frames, every sample `value`, behind a 44-byte header. */
    public static void segment(File audioDir, long startMs, short value, int frames) throws Exception {
        // Each stereo frame is two 16-bit samples, so the buffer is 44 + frames × 4 bytes. The
        // header bytes stay zero and only the samples are written; 80000 frames at 16 kHz last 5
        // s.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.position(44);
        for (int i = 0; i < frames * 2; i++) b.putShort(value);
        audioDir.mkdirs();
        FilesKt.writeBytes(new File(audioDir, startMs + ".wav"), b.array());
    }

    /**
     * Relies on the executor running jobs in the order they were submitted. Once the marker's
     * countdown fires, every job queued before it has finished; the 20 s wait bounds a stuck
     * executor.
     */
    static void drain(EvidenceRecorder r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(r.submit("drain", done::countDown));
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * An OCR detection of a phone number: intent SHARE_CONTACT at 0.9 and a PHONE value. The test
     * later checks that this value's digits never appear unmasked in the manifest.
     */
    static Detection ocrPhone(String side, long at) {
        return new Detection(side, "OCR_LATIN", "call 98765 43210", List.of(new Pair("SHARE_CONTACT", 0.9f)),
                List.of(new PolicyValue("PHONE", "9876543210")), 0.9f, 0f, 0x100);
    }

    @Test
    public void callLinesAndDetectionBecomeOnePackageAtCallEnd() throws Exception {
        String call = "call/7";
        long t = System.currentTimeMillis() - 5000;
        File audio = new File(EvidenceStorage.callDir(files, call), "audio");
        // The packaged audio.wav is checked at 50 s of 16 kHz stereo 16-bit samples: 44 + 50 ×
        // 16000 × 4 = 3,200,044 bytes.
        segment(audio, t - 30000, (short) 100, 80000);
        segment(audio, t - 10000, (short) 200, 80000);
        FilesKt.writeBytes(new File(audio, (t - 5000) + ".wav"), new byte[44]); // a segment with no samples
        // a frame as FrameSaver stores it (Robolectric's YuvImage cannot encode JPEG)
        File frames = new FrameSaver(files, call).dir;
        frames.mkdirs();
        FilesKt.writeBytes(new File(frames, "USER_" + t + ".jpg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        FilesKt.writeText(new File(frames, "USER_" + t + ".json"), new JSONObject().put("qr", new JSONArray())
                .put("ocrLatin", "call 98765 43210").put("dhash", "ff").put("file", "USER_" + t + ".jpg")
                .put("atEpochMs", t).put("side", "USER").put("rotation", 90).toString(), StandardCharsets.UTF_8);
        File turns = new File(files, "call_turns/" + CallDirs.dirName(call));
        turns.mkdirs();
        // This turn reappears trimmed as the only transcript line, with side HOST; the malformed
        // 2.json adds no line.
        FilesKt.writeText(new File(turns, "1.json"), new JSONObject().put("text", " mera number likho ")
                .put("sessionStartEpochMs", t - 20000).put("startMs", 15000).put("speaker", "LOCAL").toString(), StandardCharsets.UTF_8);
        FilesKt.writeText(new File(turns, "2.json"), "{broken", StandardCharsets.UTF_8);

        // Up to 100 polls of 50 ms, about 5 s, before detection runs.
        for (int i = 0; i < 100 && Lexicon.words.isEmpty(); i++) Thread.sleep(50); // the pii-load thread
        PiiDetector.sttModel = null; // no model left by another test
        PiiDetector.INSTANCE.initRecorder(app);
        EvidenceRecorder r = EvidenceRecorder.instance;
        PiiDetector.inspect("HOST", "STT", "mera number likho", null, t); // no call id: nothing recorded
        PiiDetector.inspect("USER", "STT", "nine eight seven six", call, t - 1000);
        PiiDetector.inspect("USER", "STT", "Nine  eight seven six", call, t - 900); // the same line again
        PiiDetector.reportDetection(call, t, ocrPhone("USER", t), false);
        drain(r);
        // After the detections, lookup gives t - 25000 for the call; endCall clears it, so lookup
        // answers null at the end.
        assertEquals(Long.valueOf(t - 25000), r.lookup(call));
        // endCall runs inside a mark job on the executor, so the second drain is what waits for
        // the package to be written.
        r.mark("call end", () -> {
            r.endCall(call);
            return Unit.INSTANCE;
        });
        drain(r);

        // The package directory is the call directory name followed by "_" and t, and its manifest
        // gives the verdict "digits".
        File pkg = new File(files, "evidence_out/" + CallDirs.dirName(call) + "_" + t);
        JSONObject m = new JSONObject(FilesKt.readText(new File(pkg, "manifest.json"), StandardCharsets.UTF_8));
        assertEquals(call, m.getString("callId"));
        assertEquals("digits", m.getString("sharingVerdict"));
        JSONObject d = m.getJSONArray("detections").getJSONObject(0);
        assertEquals("SHARE_CONTACT", d.getJSONArray("intents").getJSONObject(0).getString("label"));
        assertFalse(d.getJSONArray("values").getJSONObject(0).getString("masked").contains("9876543210"));
        // The saved frame is copied into the package under a new name, frame_<time>_<side>.jpg,
        // and must not be empty.
        assertEquals("frame_" + t + "_USER.jpg", m.getJSONArray("frames").getJSONObject(0).getString("name"));
        assertTrue(new File(pkg, "frame_" + t + "_USER.jpg").length() > 0);
        JSONArray transcript = m.getJSONArray("transcript");
        assertEquals(1, transcript.length());
        assertEquals("HOST", transcript.getJSONObject(0).getString("side"));
        assertEquals("mera number likho", transcript.getJSONObject(0).getString("text"));
        assertEquals(50000, m.getJSONObject("audio").getLong("durationMs"));
        assertEquals(44 + 50 * 16000 * 4, new File(pkg, "audio.wav").length());
        // events.jsonl in the call directory holds exactly one line after the whole run.
        List<String> events = FilesKt.readLines(new File(EvidenceStorage.callDir(files, call), "events.jsonl"), StandardCharsets.UTF_8);
        assertEquals(1, events.size());
        assertNull(r.lookup(call));
    }

    @Test
    public void heldIncidentStaysOnThePhoneUntilTheCallRuleReleasesIt() throws Exception {
        // Builds a recorder directly, with a supplier of an empty map and null as the third
        // argument, and queues its jobs by hand.
        EvidenceRecorder r = new EvidenceRecorder(files, () -> Collections.emptyMap(), null, new app.tasks.DispatchFunction(22));
        String call = "c1";
        long t = System.currentTimeMillis() - 120000;
        EvidenceDetection first = new EvidenceDetection(t, "USER", "STT", List.of(), List.of(), "a");
        r.submit("detection", new CallEventJob(true, r, call, first, new Pair(CallDirs.dirName(call), t - 25000)));
        // 31 s later: past the join gap, a second incident
        EvidenceDetection late = new EvidenceDetection(t + 31000, "USER", "STT", List.of(), List.of(), "b");
        // The two detections 31 s apart become two sessions, while the call directory's latest
        // timestamp stays the one passed with the first.
        r.submit("detection", new CallEventJob(true, r, call, late, new Pair(CallDirs.dirName(call), t + 6000)));
        drain(r);
        assertEquals(2, r.sessions.size());
        assertEquals(Long.valueOf(t - 25000), r.latestTimestamp(CallDirs.dirName(call)));
        // TickRunnable with 0, run directly, writes the first incident under evidence_held/c1_<t>.
        // SessionTask with 1 then moves it to evidence_out and writes the second incident there as
        // well.
        new TickRunnable(r, 0).run();
        assertTrue(new File(files, "evidence_held/c1_" + t + "/manifest.json").isFile());
        r.submit("call rule", new SessionTask(r, call, 1));
        drain(r);
        assertFalse(new File(files, "evidence_held/c1_" + t).exists());
        assertTrue(new File(files, "evidence_out/c1_" + t + "/manifest.json").isFile());
        assertTrue(new File(files, "evidence_out/c1_" + (t + 31000) + "/manifest.json").isFile());

        // startup cleanup: half-built packages and capture directories of old calls go
        File leftover = new File(files, "evidence_out/x.tmp");
        leftover.mkdirs();
        File oldCall = EvidenceStorage.callDir(files, "old");
        new File(oldCall, "audio").mkdirs();
        new File(oldCall, "audio").setLastModified(t - 3600000);
        oldCall.setLastModified(t - 3600000);
        File liveCall = EvidenceStorage.callDir(files, "live");
        liveCall.mkdirs();
        // EvidenceJob with 2 removes the .tmp directory under evidence_out and the call directory
        // dated an hour back, and keeps the one just created.
        new EvidenceJob(r, 2).run();
        assertFalse(leftover.exists());
        assertFalse(oldCall.exists());
        assertTrue(liveCall.exists());
        // tearDown stops only EvidenceRecorder.instance, so this recorder's executor is shut down
        // here.
        r.executor.shutdownNow();
    }
}
