/*
 * Checks the rules FrameScanner applies to each frame by setting its package-visible state
 * directly. The throttle test drives shouldProcess with hand-picked millisecond clocks and clears
 * the busy flag by hand after each accepted call. The queueing test feeds onFrame a buffer whose
 * copy throws, then a frame while the executor is shut down. The mask test builds a 256×256 label
 * map for applyPersonMask. The strong-hit test replays the same boxes at three times through
 * PiiDetector.findStrong, and the start test drives CallPartsManager through a method channel and
 * the main looper.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.pii.MaskResult;
import app.pii.PiiDetector;
import app.pii.ScanFrame;
import app.pii.StrongHit;
import app.pii.TextBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import flutter.FlutterEngine;
import flutter.MethodChannel;

import kotlin.LazyKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class FrameScannerRulesTest {
    // The throttle: 3 s, 1.5 s with text in view, 700 ms in a cooldown; one frame in flight; none once stopped.
    @Test
    public void throttlesFramesAndKeepsOneInFlight() {
        FrameScanner s = FrameScannerTest.newScanner();
        // The first accepted call also marks the scanner busy, so the call at 20000 is refused
        // whatever its time.
        assertTrue(s.shouldProcess(10000));
        assertFalse("busy", s.shouldProcess(20000));
        s.busy.set(false);
        // The limits fall 3000 ms after 20000 even though that call was refused, then 1500 after
        // 23000 and 700 after 24500; the first two are each checked one millisecond short and then
        // exactly on the boundary.
        assertFalse(s.shouldProcess(22999));
        assertTrue(s.shouldProcess(23000));
        s.busy.set(false);
        s.hasOcrText = true;
        assertFalse(s.shouldProcess(24499));
        assertTrue(s.shouldProcess(24500));
        s.busy.set(false);
        s.cooldownUntil = 30000;
        // A cooldown running until 30000 shortens the gap to 700 ms: 25200 is 700 after 24500,
        // sooner than the 1500 that the text rule alone allows.
        assertTrue(s.shouldProcess(25200));
        s.busy.set(false);
        s.stopped = true;
        assertFalse(s.shouldProcess(40000));
        // startTime keeps the time of the first accepted call, 10000; later accepted calls leave
        // it alone.
        assertEquals(10000, s.startTime);
    }

    // A failed copy and a refused task both give the busy flag back; the refused copy is released.
    @Test
    public void releasesBusyAndBufferWhenAFrameCannotBeQueued() {
        FrameScanner s = FrameScannerTest.newScanner();
        ShadowLog.clear();
        // toI420 throws, so the copy fails before any task exists; retain and release do nothing,
        // so only the busy flag and the log can show how the failure was handled.
        VideoFrame.Buffer broken = new VideoFrame.Buffer() {
            public int getWidth() { return 2; }
            public int getHeight() { return 2; }
            public VideoFrame.I420Buffer toI420() { throw new IllegalStateException("camera gone"); }
            public void retain() { }
            public void release() { }
        };
        s.onFrame(new VideoFrame(broken, 0, 0));
        assertFalse(s.busy.get());
        assertTrue(FrameScannerTest.logs().contains("[MLKIT][SCAN-USER] frame copy failed: camera gone"));
        // With the executor shut down, the frame's task is refused; lastScanTime is cleared so
        // that the throttle cannot be what turns this frame away.
        s.executor.shutdown();
        s.lastScanTime = 0;
        JavaI420Buffer buffer = JavaI420Buffer.allocate(4, 4);
        s.onFrame(new VideoFrame(buffer, 0, 0));
        assertFalse(s.busy.get());
        // allocate starts the buffer at one reference, so a count of one afterwards means the
        // reference taken for the refused copy was dropped again.
        assertEquals(1, buffer.refCount());
    }
    // Mask shares: background enclosed by the person is free, clothes lower the score, skin is looked for near the box.
    @Test
    public void measuresPersonMaskSharesAroundEachBox() {
        byte[] labels = new byte[65536];
        boolean[] outer = new boolean[65536];
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // ring is the 128×128 person area (64 to 191 on both axes) and card is a 64×64
                // hole of label 0 inside it; the rest of the ring is label 2 left of x 96 and
                // label 4 from x 96 on, and outer marks everything outside the ring.
                boolean ring = x >= 64 && x < 192 && y >= 64 && y < 192;
                boolean card = x >= 96 && x < 160 && y >= 96 && y < 160;
                labels[y * 256 + x] = (byte) (card || !ring ? 0 : x < 96 ? 2 : 4);
                outer[y * 256 + x] = !ring;
            }
        }
        MaskResult mask = new MaskResult(labels, LazyKt.lazyOf(outer), 8, 0.4f);
        // Scaled to 256 pixels, the first box covers about 102 to 141 on both axes, wholly inside
        // the card hole; the second covers rows 77 to 90 and columns 166 to 179, wholly in the
        // label-4 part of the ring.
        ArrayList<TextBox> boxes = new ArrayList<>(List.of(box("CARD 1234", 0.4f, 0.55f, 0.4f, 0.55f, 0.9f),
                box("LOGO", 0.3f, 0.35f, 0.65f, 0.7f, 0.9f)));
        List<TextBox> out = FrameScanner.applyPersonMask(mask, boxes);
        // The card pixels are label 0 but are not marked outer, and they count as free, so the
        // first box keeps its strength of 0.9 as its score.
        assertEquals(1f, out.get(0).freeShare, 0f);
        assertEquals(0f, out.get(0).clothesShare, 0f);
        // The expected skin share is 32×115 label-2 pixels out of 115×115: the 32-column band at x
        // 64 to 95 crossing every row of the 115-pixel square around the first box.
        assertEquals(32f * 115 / (115 * 115), out.get(0).skinNearShare, 1e-4f);
        assertEquals(0.9f, out.get(0).score(), 1e-6f);
        // A box lying wholly on label-4 pixels has a clothes share of one, and its score drops to
        // zero.
        assertEquals(1f, out.get(1).clothesShare, 0f);
        assertEquals(0f, out.get(1).score(), 0f);
        assertEquals("CARD 1234", out.get(0).text);
    }

    /**
     * Both strength arguments get the same value, and the last three arguments are left at -1.
     */
    static TextBox box(String text, float top, float bottom, float left, float right, float strength) {
        return new TextBox(text, 0.9f, top, bottom, left, right, strength, strength, -1f, -1f, -1f);
    }

    // Strong camera hits: a legible phone; a bare number only once spoken; the same value once per 30 s.
    @Test
    public void findsStrongHitsCrossCheckedWithSpeech() {
        List<String> spoken = new ArrayList<>();
        // Only the first box is a legible phone number (strength 0.9); the second is a bare
        // eight-digit number that speech has not yet said, and the third looks like a phone number
        // but has strength 0.3.
        ArrayList<TextBox> boxes = new ArrayList<>(List.of(box("MOB 70123 45678", 0.1f, 0.2f, 0.1f, 0.6f, 0.9f),
                box("PIN 4471 2290", 0.3f, 0.4f, 0.1f, 0.6f, 0.9f), box("81234 56789", 0.5f, 0.6f, 0.1f, 0.6f, 0.3f)));
        ScanFrame frame = new ScanFrame("call-3", "USER", 5_000_000L, 4_000_000L, boxes, new ArrayList<>(), s -> s, -1f);
        List<StrongHit> hits = PiiDetector.INSTANCE.findStrong(frame, since -> Collections.<String>emptyList(), side -> spoken, null);
        assertEquals(1, hits.size());
        assertEquals("OCR_LATIN", hits.get(0).kind);
        // The matched value is the digits of "70123 45678" with the space removed, and the hit
        // carries the frame's first long value as its timestamp.
        assertEquals("7012345678", hits.get(0).matches.get(0).value);
        assertEquals(5_000_000L, hits.get(0).timestamp);

        // Once speech holds the same eight digits as "4471 2290", the PIN box becomes a hit.
        spoken.add("44712290");
        ScanFrame later = new ScanFrame("call-3", "USER", 5_010_000L, 4_000_000L, boxes, new ArrayList<>(), s -> s, -1f);
        hits = PiiDetector.INSTANCE.findStrong(later, since -> Collections.<String>emptyList(), side -> spoken, null);
        // 5_010_000 is 10 000 after the first frame, inside 30 s, so the phone number already
        // reported is held back and only the PIN is returned.
        assertEquals(1, hits.size());
        assertEquals("PIN 4471 2290", hits.get(0).text);
        ScanFrame muchLater = new ScanFrame("call-3", "USER", 5_040_000L, 4_000_000L, boxes, new ArrayList<>(), s -> s, -1f);
        // At 5_040_000, 40 000 after the first report, both values are returned again.
        assertEquals(2, PiiDetector.INSTANCE.findStrong(muchLater, since -> List.of(), side -> spoken, null).size());
    }
    // The start waits for a track that is not there yet (DelayedTask retries), and answers false when it never comes.
    @Test
    public void startRetriesUntilTheTrackArrives() {
        FlutterEngine engine = new FlutterEngine();
        // register binds CallPartsManager to this channel, and deliver invokes it as Dart would,
        // returning a Reply that can be polled.
        CallPartsManager.register(RuntimeEnvironment.getApplication(), new MethodChannel(engine, "renvevex.com.android/scan"));
        FlutterEngine.Reply late = engine.deliver("renvevex.com.android/scan", "execute",
                Map.of("callId", "call-5", "side", "USER", "trackId", "cam-late"));
        // After 1200 ms of main-looper time the track cam-late still does not exist, so the reply
        // stays open while the retries go on.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertFalse(late.done);
        new LocalVideoTrack("cam-late");
        // Once the track exists, the next retry, one RETRY_MS later, finds it and answers true.
        ShadowLooper.idleMainLooper(CallPart.RETRY_MS, TimeUnit.MILLISECONDS);
        assertEquals(Boolean.TRUE, late.result());
        FlutterEngine.Reply never = engine.deliver("renvevex.com.android/scan", "execute",
                Map.of("callId", "call-5", "side", "HOST", "trackId", "cam-none"));
        // RETRY_MS times START_ATTEMPTS covers every retry, after which the start gives up and
        // answers false.
        ShadowLooper.idleMainLooper(CallPart.RETRY_MS * CallPartsManager.START_ATTEMPTS, TimeUnit.MILLISECONDS);
        assertEquals(Boolean.FALSE, never.result());
        CallPartsManager.endCall("call-5");
        assertFalse(CallPartsManager.inUse);
    }
}
