/*
 * Runs FrameScanner end to end under Robolectric, with native graphics and a JPEG shadow for
 * YuvImage so that saved frames can be encoded. frame draws QR codes and glyph text straight into
 * I420 buffers, and feed pushes them through a LocalVideoTrack, waits for the scanner's worker and
 * checks that every buffer reference came back. CallPartsManager keeps its parts in static state,
 * so tearDown stops them all and clears inUse to keep one test's scan from reaching the next.
 * Other tests cover the merging of second OCR reads, and the freeing and reloading of the readers
 * and the person mask.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.models.ModelRegistry;
import app.chat.share.CameraSide;
import app.chat.share.FrameSaver;
import app.pii.Lexicon;
import app.pii.PersonMask;
import app.pii.PiiDetector;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import flutter.FlutterEngine;
import flutter.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class FrameScannerTest {
    /**
     * Every drawn frame is 320×240, and the reader calls are given the same size.
     */
    static final int W = 320, H = 240;
    Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Lexicon.load("{\"ek\":\"1\"}");
        PiiDetector.debuggable = true;
        PiiDetector.INSTANCE.initRecorder(context);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        for (CallPart part : CallPartsManager.parts) part.stop();
        CallPartsManager.inUse = false;
    }

    /** A white I420 frame with dark 5x7 text lines (scale 3), or a QR code when qr is given. */
    static JavaI420Buffer frame(String qr, String... lines) throws Exception {
        JavaI420Buffer b = JavaI420Buffer.allocate(W, H);
        ByteBuffer y = b.getDataY();
        // Y at 235 with both chroma planes at 128 gives a plain near-white frame with no colour.
        for (int i = 0; i < W * H; i++) y.put(i, (byte) 235);
        for (ByteBuffer c : new ByteBuffer[]{b.getDataU(), b.getDataV()}) for (int i = 0; i < c.capacity(); i++) c.put(i, (byte) 128);
        if (qr != null) {
            // The 160×160 module bitmap is drawn dark (16) with its corner at x 80, y 40, which
            // centres it in 320×240 (80+160+80 across, 40+160+40 down); get takes the column
            // first, hence m.get(c, r).
            BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 160, 160);
            for (int r = 0; r < 160; r++) for (int c = 0; c < 160; c++) if (m.get(c, r)) y.put((40 + r) * W + 80 + c, (byte) 16);
        }
        for (int n = 0; n < lines.length; n++) {
            int x = 10;
            for (char ch : lines[n].toCharArray()) {
                // Each glyph is seven rows of five characters; scaling by three gives a 15×21
                // cell, r / 3 and c / 3 map each pixel back to its glyph cell, and the 18-pixel
                // advance leaves a 3-pixel gap; lines start at y 60 and lie 40 apart.
                String[] g = TextRecognizer.GLYPHS.get(ch);
                // A character missing from GLYPHS draws nothing but still moves x on by one cell.
                for (int r = 0; g != null && r < 21; r++) for (int c = 0; c < 15; c++)
                    if (g[r / 3].charAt(c / 3) == '#') y.put((60 + n * 40 + r) * W + x + c, (byte) 16);
                x += 18;
            }
        }
        return b;
    }

    static List<File> files(File dir, String suffix) {
        File[] all = dir.listFiles((d, n) -> n.endsWith(suffix));
        // listFiles gives null when the directory is missing or unreadable, and that becomes an
        // empty list here.
        return all == null ? Collections.emptyList() : Arrays.asList(all);
    }

    /** Feeds one frame to the track and waits until the scanner's worker is done with it. */
    static void feed(LocalVideoTrack track, FrameScanner scanner, JavaI420Buffer buffer) throws Exception {
        // Clearing lastScanTime makes the throttle accept the frame however recently the previous
        // one was scanned.
        scanner.lastScanTime = 0;
        track.onFrameCaptured(new VideoFrame(buffer, 0, 0));
        // The empty task is queued behind the frame's work, and get blocks until it has run.
        scanner.executor.submit(() -> { }).get();
        buffer.release();
        // Dropping the test's own reference must bring the count to zero, which proves the scanner
        // released every copy it took.
        assertEquals("every copy released", 0, buffer.refCount());
        assertFalse(scanner.busy.get());
    }

    // Dart starts a side's scan on a local track; a QR frame, a phone-number frame and a blank frame follow.
    @Test
    public void scansTheFramesOfALocalTrack() throws Exception {
        FlutterEngine engine = new FlutterEngine();
        CallPartsManager.register(context, new MethodChannel(engine, "renvevex.com.android/scan"));
        LocalVideoTrack track = new LocalVideoTrack("cam-1");
        // execute with a call id, side and track id starts the HOST side scanning the track
        // created above, and the reply is true once it has started.
        FlutterEngine.Reply reply = engine.deliver("renvevex.com.android/scan", "execute",
                Map.of("callId", "call-7", "side", "HOST", "trackId", "cam-1"));
        assertEquals(Boolean.TRUE, reply.result());
        assertTrue(CallPartsManager.inUse);
        FrameScanner scanner = CallPartsManager.part(CameraSide.HOST).scanner;
        File frames = scanner.session.dir;

        feed(track, scanner, frame("upi://pay?pa=ravi@okaxis"));
        feed(track, scanner, frame(null, "CALL ME", "98765 43210"));
        feed(track, scanner, frame(null));

        List<File> sidecars = files(frames, ".json");
        // The blank frame leaves no sidecar, so the three frames give only two .json files.
        assertEquals(2, sidecars.size());
        // Sorting by name puts the QR frame's sidecar first, and the next two reads depend on that
        // order.
        Collections.sort(sidecars);
        JSONObject qr = new JSONObject(new String(Files.readAllBytes(sidecars.get(0).toPath())));
        JSONObject text = new JSONObject(new String(Files.readAllBytes(sidecars.get(1).toPath())));
        assertEquals("upi://pay?pa=ravi@okaxis", qr.getJSONArray("qr").getString(0));
        // ocrLatin joins the recognised lines from top to bottom with a newline, while ocrLines
        // keeps one entry per line.
        assertEquals("CALL ME\n98765 43210", text.getString("ocrLatin"));
        assertEquals(2, text.getJSONArray("ocrLines").length());
        assertEquals("HOST", text.getString("side"));
        // dhash is lower-case hex of at most 16 digits, that is at most 64 bits, and file names
        // the saved image beside its sidecar.
        assertTrue(text.getString("dhash").matches("[0-9a-f]{1,16}"));
        assertTrue(new File(frames, text.getString("file")).exists());
        // The blank frame came last, so hasOcrText is false again, while the cooldown set by the
        // phone-number hit is still recorded.
        assertFalse(scanner.hasOcrText);
        assertTrue(scanner.cooldownUntil > 0);
        // ocr_dump/call-7 sits two levels above the session's frame directory and holds one entry.
        assertEquals(1, new File(frames.getParentFile().getParentFile(), "ocr_dump/call-7").list().length);
        String log = logs();
        // The hit log shows the digits without the space, followed by the line as it was read.
        assertTrue(log, log.contains("HIT strong [9876543210] \"98765 43210\""));

        engine.deliver("renvevex.com.android/scan", "endCall", Map.of("callId", "call-7"));
        assertNull(CallPartsManager.part(CameraSide.HOST).scanner);
        assertFalse(CallPartsManager.inUse);
    }

    static String logs() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) out.append(item.tag).append(' ').append(item.msg).append('\n');
        return out.toString();
    }

    // A second read replaces a first read only when it agrees with it (straight or upside down).
    @Test
    public void mergesSecondReadsOfDigitLines() {
        FrameScanner scanner = newScanner();
        // shortRead is a prefix of fullRead, so the longer second read is taken even though its
        // confidence is lower (0.5 against 0.9).
        OcrLine shortRead = line("PH 9876 54", 0.9f), fullRead = line("PH 9876 543210", 0.5f);
        // otherRead does not extend firstRead, so firstRead stays even though otherRead scores
        // 0.95.
        OcrLine firstRead = line("1234 5678", 0.6f), otherRead = line("9999 0000 111", 0.95f);
        // 6618 turned half a circle reverses to 8166 with each 6 read as 9, giving 8199, so turned
        // agrees with upsideDown.
        OcrLine upsideDown = line("6618", 0.4f), turned = line("8199", 0.8f);
        OcrResult result = new OcrResult("", "", 1L, Collections.emptyList(),
                List.of(shortRead, firstRead), List.of(upsideDown));
        // The last two arguments run in parallel: the i-th list holds the second reads for the
        // i-th line.
        OcrResult merged = scanner.fixDigitReads(result, new ArrayList<>(List.of(shortRead, firstRead, upsideDown)),
                new ArrayList<>(List.of(List.of(fullRead), List.of(otherRead), List.of(turned))));
        // The upside-down line came from devanagariLines, but its replacement is returned among
        // the Latin lines, which leaves the Devanagari list empty.
        assertEquals(List.of("PH 9876 543210", "1234 5678", "8199"), texts(merged.latinLines));
        assertTrue(merged.devanagariLines.isEmpty());
        // A merged line keeps the position of the first read.
        assertEquals(shortRead.top, merged.latinLines.get(0).top);
        OcrResult none = scanner.fixDigitReads(result, new ArrayList<>(List.of(firstRead)), new ArrayList<>());
        // With no second reads, fixDigitReads hands back the very same OcrResult object.
        assertTrue(none == result);
    }

    static OcrLine line(String text, float c) {
        return new OcrLine(text, c, 10, 30, 5, 200, Collections.emptyList(), Collections.emptyList());
    }

    static List<String> texts(List<OcrLine> lines) {
        List<String> out = new ArrayList<>();
        for (OcrLine l : lines) out.add(l.text);
        return out;
    }

    static FrameScanner newScanner() {
        // The scanner shares the USER part's holder and resources with CallPartsManager and saves
        // frames under the app's files directory for call-9.
        CallPart part = CallPartsManager.part(CameraSide.USER);
        return new FrameScanner(CameraSide.USER, part.holder, part.resources,
                new FrameSaver(RuntimeEnvironment.getApplication().getFilesDir(), "call-9"));
    }

    // An installed mask is freed in the background with the readers and loads again for the next call.
    @Test
    public void loadsTheMaskAndFreesReadersInTheBackground() throws Exception {
        File model = new File(context.getFilesDir(), "segmentation-multiclass.tflite");
        // Eight bytes carrying "TFL3", the TensorFlow Lite file identifier, at offset 4 make up
        // the model file that is installed here.
        Files.write(model.toPath(), new byte[]{0, 0, 0, 0, 'T', 'F', 'L', '3'});
        // the app's start registers the segmentation model's user on its pii-load thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("pii-load")) thread.join();
        ModelRegistry.install("segmentation-multiclass", "1", model);
        assertNotNull(PersonMask.current);

        CallPart part = CallPartsManager.part(CameraSide.HOST);
        // toNv21 turns the drawn I420 frame into the NV21 bytes that both readers take.
        byte[] nv21 = FrameTask.toNv21(frame("hello"));
        assertEquals(List.of("hello"), part.holder.read(nv21, W, H).qrCodes);
        // The frame holds only a QR code, so the text read is empty, but the call still creates
        // the text reader that the free step must later clear.
        assertEquals("", part.resources.read(nv21, W, H, 0, 1L).latinText);
        assertNotNull(part.resources.textReader.reader);

        CallPartsManager.started = false;
        // With started false, update schedules the freeing, which happens only after FREE_DELAY_MS
        // of main-looper time.
        CallPartsManager.update();
        ShadowLooper.idleMainLooper(CallPartsManager.FREE_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(part.resources.textReader.reader);
        assertNull(part.resources.qrReader.reader);
        assertNull(part.holder.reader);
        assertNull(PersonMask.current);
        assertTrue(CallPartsManager.freed);
        assertTrue(logs().contains("text reader, QR reader and person mask freed"));

        // callStarted clears freed at once but loads the mask in the background, so the test polls
        // for up to 2 s (100 × 20 ms).
        CallPartsManager.callStarted();
        assertFalse(CallPartsManager.freed);
        for (int i = 0; i < 100 && PersonMask.current == null; i++) Thread.sleep(20);
        assertNotNull(PersonMask.current);
        assertTrue(logs().contains("[PII] person mask loaded for the call"));
    }
}
