/*
 * Feeds call transcript lines to PiiDetector's static entry points and checks what each yields.
 * analyze returns a Detection or null, while inspect also routes the result, which the tests
 * observe through the PII-STT log and the evidence recorder's sessions. The detector keeps its
 * histories, held asks and call-rule entries in static fields, so setUp clears each of them before
 * every test. setUp also installs a small in-memory ask model and sets up a recorder.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import app.call.MaintenanceTask;
import app.chat.share.CallSession;
import app.chat.share.EvidenceDetection;
import app.chat.share.EvidenceRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import kotlin.Pair;

/** Screening call lines and routing what they yield. */
@RunWith(RobolectricTestRunner.class)
public class PiiDetectorTest {
    /**
     * Evidence is read back only from sessions with this call id.
     */
    static final String CALL = "call-7";

    /** A PIIM file with one dimension and one hidden unit: a line with a hot word scores high on every label. */
    static byte[] model(int version, int buckets, List<String> labels, String... hot) {
        // For askModel: 28 + 327 680 + 4 * 4 + (2 + 11) = 327 737 bytes, which the writes below
        // fill exactly.
        int size = 28 + 65536 * 5 + 4 * (2 + 2 * labels.size());
        for (String l : labels) size += 2 + l.getBytes(StandardCharsets.UTF_8).length;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PIIM".getBytes(StandardCharsets.US_ASCII)).putInt(version).putInt(buckets).putInt(1).putInt(1).putInt(labels.size()).putFloat(1f);
        for (String l : labels) {
            byte[] n = l.getBytes(StandardCharsets.UTF_8);
            b.putShort((short) n.length).put(n);
        }
        // The tables are sized 65 536 whatever the buckets argument says, so a model with fewer
        // buckets keeps the full layout and fails only on the parser's bucket check.
        float[] weights = new float[65536];
        byte[] embeddings = new byte[65536];
        for (String word : hot) {
            weights[PolicyRule.bucket(word)] = 3f;
            embeddings[PolicyRule.bucket(word)] = 1;
        }
        for (float w : weights) b.putFloat(w);
        // After the two tables come the floats 8 and 0, then one 1 for each label, followed by one
        // -3 for each label.
        b.put(embeddings).putFloat(8f).putFloat(0f);
        for (String l : labels) b.putFloat(1f);
        for (String l : labels) b.putFloat(-3f);
        return b.array();
    }

    static byte[] askModel() {
        return model(1, 65536, List.of("ASK_CONTACT"), "number", "batao", "whatsapp");
    }

    EvidenceRecorder recorder;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Lexicon.load(new String(ctx.getAssets().open("pii/number_words.json").readAllBytes(), StandardCharsets.UTF_8));
        PiiDetector.debuggable = true;
        PiiDetector.sttModel = new PolicyRule(askModel());
        PiiDetector.hostModel = null;
        for (java.util.Map m : List.of(PiiDetector.previousTexts, PiiDetector.sttHistory, PiiDetector.frameHistory,
                PiiDetector.phoneCorrections, PiiDetector.recentPhones, PiiDetector.callRuleState.entries, PiiDetector.hostRefusals.refusalTimes)) m.clear();
        PiiDetector.reportedPhones.clear();
        while (!PiiDetector.recentSpeech.isEmpty()) PiiDetector.recentSpeech.removeFirst();
        PiiDetector.hostRefusals.heldAsks.clear();
        // instance is nulled before initRecorder and read right after it, so each test reads the
        // recorder from its own setUp.
        EvidenceRecorder.instance = null;
        PiiDetector.INSTANCE.initRecorder(ctx);
        recorder = EvidenceRecorder.instance;
        ShadowLog.clear();
    }

    /** The evidence detections the recorder holds for CALL, after its queued jobs ran. */
    List<EvidenceDetection> evidence() throws Exception {
        // get() blocks until the no-op job has run on the recorder's executor; the sessions are
        // then read under the recorder's own lock.
        recorder.executor.submit(() -> { }).get();
        List<EvidenceDetection> out = new ArrayList<>();
        synchronized (recorder) {
            for (CallSession s : recorder.sessions) if (s.callId.equals(CALL)) out.addAll(s.events);
        }
        return out;
    }

    static String sttLog() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PII-STT")) out.append(item.msg).append('\n');
        return out.toString();
    }

    @Test
    public void screensLinesOfEveryKindAndSendsEvidence() throws Exception {
        long t = System.currentTimeMillis();
        // A blank line and a bracketed noise tag both return null, and each logs its own skip
        // reason.
        assertNull(PiiDetector.analyze("USER", "STT", "  ", CALL, t));
        assertTrue(sttLog().contains("skipped: no text"));
        assertNull(PiiDetector.analyze("USER", "STT", "[music]", CALL, t));
        assertTrue(sttLog().contains("skipped: garbage"));

        // a phone number in one line is strong and goes to evidence at once, masked
        PiiDetector.inspect("USER", "STT", "mera number 98765 43210 hai", CALL, t);
        List<EvidenceDetection> sent = evidence();
        assertEquals(1, sent.size());
        // The number, spoken as two five-digit groups in one line, reaches evidence as one masked
        // value.
        assertEquals(List.of(new Pair("PHONE", "98******10")), sent.get(0).values);
        assertTrue(sttLog().contains("FLAGGED strong"));
        assertTrue(sttLog().contains("call rule: SENT 1 line(s)"));

        // a number spoken across two lines is joined once
        assertFalse(PiiDetector.analyze("HOST", "STT", "nau aath saat chhe paanch", CALL, t).values.toString().contains("PHONE_JOINED"));
        // The first half, 98765, has nothing to join with yet; the second half, a second later,
        // completes 9876543210 and makes the detection strong.
        Detection joined = PiiDetector.analyze("HOST", "STT", "chaar teen do ek shunya", CALL, t + 1000);
        assertTrue(joined.values.contains(new PolicyValue("PHONE_JOINED", "9876543210")));
        assertTrue(joined.isStrong());
        // the same number joined again in a later call is that call's
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        PiiDetector.analyze("HOST", "STT", "nau aath saat chhe paanch", "call-2", t);
        assertTrue(PiiDetector.analyze("HOST", "STT", "chaar teen do ek shunya", "call-2", t + 1000).values
                .contains(new PolicyValue("PHONE_JOINED", "9876543210")));

        // three camera frames agree on one number
        Detection frame = null;
        // The same OCR line is fed three times; only the last result is kept, and it carries the
        // confirmed number with its frame count.
        for (int i = 0; i < 3; i++) frame = PiiDetector.analyze("USER", "OCR", "Call me 91234 56780", CALL, t);
        assertTrue(frame.values.contains(new PolicyValue("PHONE_CONFIRMED", "9123456780 (3 frames)")));
        assertFalse(frame.fromCamera);

        // a line without a call id reaches nobody
        int before = evidence().size();
        PiiDetector.inspect("USER", "STT", "mera number 99887 76655", null, t);
        assertEquals(before, evidence().size());
        assertTrue(sttLog().contains("no call id: not sent to evidence"));
    }

    @Test
    public void routesAsksRefusalsAndTheCallRule() throws Exception {
        // A version 2 model with the single label REFUSE, hot on nahi and nahin.
        PiiDetector.hostModel = new PolicyRule(model(2, 65536, List.of("REFUSE"), "nahi", "nahin"));
        long now = System.currentTimeMillis();
        // the user asks, the host refuses within 60 s: the ask is dropped
        PiiDetector.inspect("USER", "STT", "apna whatsapp number batao", CALL, now - 100000);
        assertEquals(1, PiiDetector.hostRefusals.heldAsks.size());
        PiiDetector.inspect("HOST", "STT", "nahi nahi", CALL, now - 90000);
        assertTrue(PiiDetector.hostRefusals.heldAsks.isEmpty());
        assertTrue(sttLog().contains("1 held user ask(s) dropped"));
        // an ask right after the refusal is dropped too
        PiiDetector.inspect("USER", "STT", "number batao na", CALL, now - 80000);
        assertTrue(sttLog().contains("user ask: dropped"));

        // an unanswered ask is released by the 5 s maintenance tick, and the call rule holds it as a first weak line
        PiiDetector.inspect("USER", "STT", "whatsapp number batao", "call-8", now - 61000);
        assertEquals(1, PiiDetector.hostRefusals.heldAsks.size());
        new MaintenanceTask(4).run();
        assertTrue(PiiDetector.hostRefusals.heldAsks.isEmpty());
        assertTrue(sttLog().contains("1 held user ask(s) released (no refusal)"));
        assertEquals(1, ((CallRuleEntry) PiiDetector.callRuleState.entries.get("call-8")).held.size());
        assertTrue(sttLog().contains("call rule: held"));
        // a strong line releases the held one
        PiiDetector.inspect("USER", "STT", "likho 98765 43210", "call-8", now);
        CallRuleEntry entry = (CallRuleEntry) PiiDetector.callRuleState.entries.get("call-8");
        assertTrue(entry.released && entry.held.isEmpty());
        assertTrue(sttLog().contains("call rule: SENT 2 line(s)"));
        // Drains the executor before checking that evidence writing logged no error.
        recorder.executor.submit(() -> { }).get();
        assertTrue(ShadowLog.getLogsForTag("EVIDENCE").stream().noneMatch(i -> i.type == Log.ERROR));
    }
}
