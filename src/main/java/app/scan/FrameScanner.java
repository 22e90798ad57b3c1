/*
 * Runs the text-and-PII scan for one camera side of a call. onFrame asks shouldProcess to pass the
 * time throttle and claim the busy flag, copies the frame to I420 and queues it on a one-thread
 * executor. processFrame always clears busy in its finally block. It calls detectText, which
 * records OCR text in the call's evidence log, builds boxes via toTextBoxes, may refine them with
 * applyPersonMask and reports strong hits. Its outcome sets cooldownUntil and hasOcrText, which in
 * turn shorten or lengthen the throttle for later frames. fixDigitReads merges second OCR reads
 * into an OcrResult.
 */
package app.scan;

import app.common.TimeoutTask;

import app.concurrent.ThreadFactoryImpl;

import app.tasks.DispatchFunction;

import app.chat.share.CameraSide;
import app.chat.share.EvidenceSink;
import app.chat.share.EvidenceWriter;
import app.chat.share.FrameSaver;
import app.chat.share.NonLatinTransliterator;

import app.evidence.CallDirs;
import app.evidence.DhashParser;
import app.evidence.IntRangeFactory;
import app.evidence.StreamCloser;

import app.pii.Detection;
import app.pii.MaskResult;
import app.pii.PersonMask;
import app.pii.PhoneCandidates;
import app.pii.PiiDetector;
import app.pii.PolicyValue;
import app.pii.ScanFrame;
import app.pii.StrongHit;
import app.pii.RecentPhoneRing;
import app.pii.TextBox;
import app.pii.TraceSink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;

/**
 * Owns one camera side's frame loop: throttling, QR/OCR result handling, PII detection,
 * and the `session.saveFrame()` handoff.
 */
public final class FrameScanner {
    public final CameraSide side;
    public final ResourceHolder qrReader;
    public final OcrReader ocrReader;
    public final FrameSaver session;

    /**
     * Time in epoch milliseconds of the last frame that passed the throttle. It is set even when
     * the busy claim then fails.
     */
    public volatile long lastScanTime;
    /**
     * Time of the first frame that passed the throttle. Zero means none has passed yet. It is
     * passed to every ScanFrame.
     */
    public volatile long startTime;
    /**
     * Until this time, shouldProcess uses its shortest interval. processFrame pushes it 5 s past
     * any frame with a PII-like box, so repeated hits keep extending it.
     */
    public volatile long cooldownUntil;
    /**
     * Number of JPEGs written by saveDebugFrame. It rises only after a write succeeds, and writing
     * stops at 400.
     */
    public volatile int dumpCount;
    /**
     * Whether the last processed frame had at least 3 letters or digits across both OCR texts.
     * This selects the 1.5 s interval in shouldProcess.
     */
    public volatile boolean hasOcrText;
    /**
     * Once true, shouldProcess turns away every frame.
     */
    public volatile boolean stopped;
    /**
     * Single-flight guard. shouldProcess sets it with compareAndSet, and every exit path of
     * onFrame and processFrame clears it. At most one frame is therefore in flight.
     */
    public final AtomicBoolean busy;

    public final ScanListener listener;
    /**
     * One worker thread, so queued frames run one at a time and in submission order.
     */
    public final ExecutorService executor;
    public final TimeoutTask timeoutTask;

    public FrameScanner(
            CameraSide side, ResourceHolder qrReader, OcrReader ocrReader, FrameSaver session) {
        this.side = side;
        this.qrReader = qrReader;
        this.ocrReader = ocrReader;
        this.session = session;

        listener = new ScanListener(this);
        timeoutTask = new TimeoutTask(this, 18);

        this.executor =
                Executors.newSingleThreadExecutor(new ThreadFactoryImpl(this, 2));
        this.busy = new AtomicBoolean(false);
    }

    // Throttles incoming frames, copies the accepted one to I420 and hands it to the
    // single worker thread.
    public final void onFrame(VideoFrame frame) {
        long now = System.currentTimeMillis();
        // Passing here means busy is now held, so every early return below must clear it.
        if (!shouldProcess(now)) {
            return;
        }

        int rotation = frame.getRotation();
        VideoFrame.Buffer buffer;
        try {
            // Any failure of the I420 copy is logged. The flag is then released, so the next frame
            // can try again.
            buffer = frame.getBuffer().toI420();
        } catch (Throwable e) {
            String tag = "SCAN-" + side.name();
            Log.e("MLKIT", "[MLKIT][" + tag + "] " + "frame copy failed: " + e.getMessage(), e);
            busy.set(false);
            return;
        }
        // A null copy is dropped the same way: the flag is cleared and the frame skipped.
        if (buffer == null) {
            busy.set(false);
            return;
        }
        try {
            // From here the FrameTask holds the copied buffer. It is released in this method only
            // when the executor refuses the task.
            executor.execute(new FrameTask(this, buffer, rotation, now, 0));
        } catch (RejectedExecutionException e) {
            buffer.release();
            busy.set(false);
        }
    }

    // One pass over a frame's QR and OCR results: find PII, adjust the throttle,
    // optionally dump the frame, and hand the text to the session. Always clears the
    // busy flag.
    public final void processFrame(
            QrResult qrResult,
            OcrResult ocrResult,
            byte[] nv21,
            int w,
            int h,
            int rot,
            long now
    ) {
        try {
            try {
                logErrors(qrResult, ocrResult);

                // The frame size the OCR saw. A 90 or 270 degree rotation swaps it.
                Pair<Integer, Integer> rotSize =
                        (rot % 180 == 0) ? new Pair<>(w, h) : new Pair<>(h, w);

                ScanImage scanFrame = ScanMath.makeFrame(w, h, rot, nv21);
                // Rotation normalized to 0..359.
                int decodeRotation = ((rot % 360) + 360) % 360;
                FrameInfo frameInfo = new FrameInfo(decodeRotation, w, h, nv21);

                List<TextBox> boxes = detectText(qrResult, ocrResult, now, rotSize.getFirst(), rotSize.getSecond(),
                        scanFrame, frameInfo);
                // Only boxes whose score is at least 0.03 take part in the PII and weak checks
                // below.
                ArrayList<TextBox> strongBoxes = new ArrayList<>();
                for (TextBox box : boxes) {
                    if (box.score() >= 0.03f) {
                        strongBoxes.add(box);
                    }
                }
                boolean hasPii = false;
                // A box counts as PII when PiiDetector finds its text plausible. Failing that, it
                // counts when its strength is at least 0.6 and it has at least 3 letters or
                // digits. Example: "A1" with strength 0.7 is rejected, since it has only 2.
                for (TextBox box : strongBoxes) {
                    if (!PiiDetector.isPlausible(box.text)) {
                        if (!(box.strength >= 0.6f)) {
                            continue;
                        }
                        String text = box.text;
                        int letters = 0;
                        for (int index = 0; index < text.length(); index++) {
                            if (Character.isLetterOrDigit(text.charAt(index))) {
                                letters++;
                            }
                        }
                        if (letters < 3) {
                            continue;
                        }
                    }
                    hasPii = true;
                    break;
                }
                if (hasPii) {
                    // The cooldown runs from this frame's time, not from the current clock.
                    cooldownUntil = now + 5000L;
                }

                boolean hasWeak = false;
                // A box is weak when its confidence lies in 0.01..0.69 inclusive and its text
                // holds at least 3 letters or digits.
                for (TextBox box : strongBoxes) {
                    float confidence = box.confidence;
                    if (0.01f <= confidence && confidence <= 0.69f) {
                        String text = box.text;
                        int letters = 0;
                        for (int index = 0; index < text.length(); index++) {
                            if (Character.isLetterOrDigit(text.charAt(index))) {
                                letters++;
                            }
                        }
                        if (letters >= 3) {
                            hasWeak = true;
                            break;
                        }
                    }
                }
                // Frames are dumped only when PiiDetector.debuggable is set, and only when some box
                // is PII-like or weak.
                if (hasPii || hasWeak) {
                    if (PiiDetector.debuggable) {
                        saveDebugFrame(nv21, w, h, rot, now);
                    }
                }

                // The count covers both scripts together. Example: "ab" in Latin plus "1" in
                // Devanagari gives 3, so hasOcrText becomes true.
                String allText = ocrResult.latinText + ocrResult.devanagariText;
                int count = 0;
                for (int index = 0; index < allText.length(); index++) {
                    if (Character.isLetterOrDigit(allText.charAt(index))) {
                        count++;
                    }
                }
                hasOcrText = count >= 3;

                // The session receives a frame only when it has some QR code or non-blank OCR
                // text. Otherwise nothing is saved for this frame.
                if (!qrResult.qrCodes.isEmpty() || (!StringsKt.isBlank(ocrResult.latinText) || !StringsKt.isBlank(ocrResult.devanagariText))) {
                    JSONObject json = new JSONObject()
                            .put("qr", new JSONArray(qrResult.qrCodes))
                            .put("ocrLatin", ocrResult.latinText)
                            .put("ocrDevanagari", ocrResult.devanagariText);
                    JSONObject withLatin = json.put("ocrDevanagariInEnglishLetters",
                            NonLatinTransliterator.transliterateNonLatin(ocrResult.devanagariText));
                    // The rotated height is what putLines divides by. Example: a line with top 100
                    // and bottom 148 in a 640-high view gives "h" 0.075.
                    int height = rotSize.getSecond();
                    JSONArray array = new JSONArray();
                    putLines(array, height, "latin", ocrResult.latinLines);
                    putLines(array, height, "devanagari", ocrResult.devanagariLines);
                    JSONObject withLines = withLatin.put("ocrLines", array);
                    // A dhash of the raw nv21 bytes, stored as lower-case hex, is attached to each
                    // saved frame.
                    String hash = Long.toHexString(DhashParser.compute(nv21, w, h));
                    json = withLines.put("dhash", hash);
                    session.saveFrame(side, now, nv21, w, h, rot, json);
                }
            } finally {
                // This runs even when detection or saving throws, so a failure never leaves the
                // scanner blocked on busy.
                busy.set(false);
            }
        } catch (Throwable throwable) {
            // Rethrown unchanged, including the checked JSONException that the JSON puts can
            // raise.
            throw rethrow(throwable);
        }
    }

    // Swaps in a second read of a line when it holds enough digits and either is more
    // confident or clearly richer in digits, and its digits agree with the first read
    // (straight or reversed through the confusable table). Swapped Devanagari lines move
    // to the Latin list.
    public final OcrResult fixDigitReads(OcrResult ocrResult, ArrayList<OcrLine> focus, ArrayList<List<OcrLine>> reread) {
        try {
            // One shared empty list stands in for a missing reread entry. It also serves as both
            // child lists of each replacement line.
            List<OcrLine> fallback = CollectionsKt.emptyList();
            HashMap<OcrLine, OcrLine> replaced = new HashMap<>();

            // focus.get(i) pairs with reread.get(i). Both counters advance once per line, and a
            // missing reread entry means no candidates.
            int size = focus.size();
            int index = 0;
            int position = 0;
            while (position < size) {
                OcrLine line = focus.get(position);
                position++;
                List<OcrLine> candidates = CollectionsKt.getOrNull(reread, index);
                if (candidates == null) {
                    candidates = fallback;
                }
                Function1[] selectors = {new DispatchFunction(7), new DispatchFunction(8)};
                // The candidate returned by maxWithOrNull, using a comparator over the two
                // DispatchFunction selectors, is the one tested. Null means the line keeps its
                // first read.
                OcrLine better = (OcrLine) CollectionsKt.maxWithOrNull(candidates, ComparisonsKt.compareBy(selectors));
                if (better != null) {
                    String focusText = line.text;
                    float focusConf = line.confidence;
                    String betterText = better.text;
                    float betterConf = better.confidence;
                    int betterDigits = 0;
                    for (int i = 0; i < betterText.length(); i++) {
                        if (Character.isDigit(betterText.charAt(i))) {
                            betterDigits++;
                        }
                    }
                    // The candidate must hold at least 3 digits. It must also be more confident
                    // than the first read, or have at least 3 more digits. Example: "12" at 0.8
                    // against "12345" at 0.5 passes, since 5 ≥ 2 + 3.
                    boolean stronger;
                    checked:
                    {
                        if (betterDigits >= 3) {
                            if (!(betterConf > focusConf)) {
                                int focusCount = 0;
                                for (int i = 0; i < focusText.length(); i++) {
                                    if (Character.isDigit(focusText.charAt(i))) {
                                        focusCount++;
                                    }
                                }
                                if (betterDigits < focusCount + 3) {
                                    stronger = false;
                                    break checked;
                                }
                            }
                            // A first read with fewer than 4 digits is replaced outright. With 4
                            // or more, the candidate must also agree with it, as checked below.
                            int focusCount = 0;
                            for (int i = 0; i < focusText.length(); i++) {
                                if (Character.isDigit(focusText.charAt(i))) {
                                    focusCount++;
                                }
                            }
                            if (focusCount >= 4) {
                                // phoneOf is used when it finds a value, and otherwise the bare
                                // digits. The candidate is rejected when its parsed form is
                                // shorter than the first read's.
                                String betterParsed = PiiDetector.phoneOf(betterText);
                                if (betterParsed == null) {
                                    betterParsed = PiiDetector.digitsOf(betterText);
                                }
                                int betterLength = betterParsed.length();
                                String focusParsed = PiiDetector.phoneOf(focusText);
                                if (focusParsed == null) {
                                    focusParsed = PiiDetector.digitsOf(focusText);
                                }
                                if (betterLength < focusParsed.length()) {
                                    stronger = false;
                                } else {
                                    String focusDigits = PiiDetector.digitsOf(focusText);
                                    StringBuilder sb = new StringBuilder();
                                    int length = betterText.length();
                                    for (int i = 0; i < length; i++) {
                                        char c = betterText.charAt(i);
                                        if (Character.isDigit(c)) {
                                            sb.append(c);
                                        }
                                    }
                                    String betterDigitText = sb.toString();
                                    // The threshold is 0.6 times the shorter digit string.
                                    // Example: "98765" against "987654321" gives min(5, 9) * 0.6 =
                                    // 3.0.
                                    double threshold = Math.min(focusDigits.length(), betterDigitText.length()) * 0.6;
                                    // The first read's digits are reversed and passed through
                                    // CONFUSABLES, and characters without an entry stay as they
                                    // are. Matching this form or the straight digits is enough.
                                    String reversedFocus = new StringBuilder(focusDigits).reverse().toString();
                                    ArrayList<Character> mappedFocus = new ArrayList<>(reversedFocus.length());
                                    for (int i = 0; i < reversedFocus.length(); i++) {
                                        char c = reversedFocus.charAt(i);
                                        Character mapped = ScanMath.CONFUSABLES.get(c);
                                        mappedFocus.add(Character.valueOf(mapped != null ? mapped.charValue() : c));
                                    }
                                    String joined = TextUtils.join("", mappedFocus);
                                    stronger = ScanMath.similarity(focusDigits, betterDigitText) >= threshold
                                            || ScanMath.similarity(joined, betterDigitText) >= threshold;
                                }
                            } else {
                                stronger = true;
                            }
                        } else {
                            stronger = false;
                        }
                    }
                    if (PiiDetector.debuggable) {
                        Log.i("PII-CAM",
                                "["
                                        + side.name()
                                        + "] re-read \""
                                        + StringsKt.take(line.text, 40)
                                        + "\" c="
                                        + String.format("%.2f", line.confidence)
                                        + " -> \""
                                        + StringsKt.take(better.text, 40)
                                        + "\" c="
                                        + String.format("%.2f", better.confidence)
                                        + (stronger ? "" : " (kept the first)")
                        );
                    }
                    if (stronger) {
                        // The new line takes the candidate's text and confidence. It keeps the
                        // first read's position, so boxes still land where the line was seen.
                        OcrLine replacement = new OcrLine(
                                better.text,
                                better.confidence,
                                line.top,
                                line.bottom,
                                line.left,
                                line.right,
                                fallback,
                                fallback
                        );
                        // Later lookups go through OcrLine's own equality. A result line is
                        // swapped only when it equals a focus line.
                        replaced.put(line, replacement);
                    }
                }
                index++;
            }
            // With no swaps, the very same result object is returned.
            if (replaced.isEmpty()) return ocrResult;

            // Latin lines keep their order, and each is swapped in place when it has a
            // replacement.
            ArrayList<OcrLine> latinLines = new ArrayList<>(ocrResult.latinLines.size());
            for (OcrLine line : ocrResult.latinLines) {
                OcrLine swapped = replaced.get(line);
                latinLines.add(swapped != null ? swapped : line);
            }
            // Replaced Devanagari lines are appended after all Latin lines and dropped from the
            // Devanagari list. latinText and devanagariText are carried over unchanged, so the
            // flat texts still hold the first reads.
            ArrayList<OcrLine> movedLines = new ArrayList<>();
            for (OcrLine line : ocrResult.devanagariLines) {
                OcrLine swapped = replaced.get(line);
                if (swapped != null) {
                    movedLines.add(swapped);
                }
            }
            List<OcrLine> allLatin = CollectionsKt.plus(latinLines, movedLines);
            ArrayList<OcrLine> devanagariLines = new ArrayList<>();
            for (OcrLine line : ocrResult.devanagariLines) {
                if (!replaced.containsKey(line)) {
                    devanagariLines.add(line);
                }
            }
            return new OcrResult(
                    ocrResult.latinText,
                    ocrResult.devanagariText,
                    ocrResult.timestamp,
                    ocrResult.errors,
                    allLatin,
                    devanagariLines
            );
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Feeds the QR and OCR text to the call's evidence log, builds boxes for the OCR
    // lines, applies the person mask when a line looks sensitive, and reports strong
    // hits. Returns the Latin boxes followed by the Devanagari ones.
    public final List<TextBox> detectText(
            QrResult qrResult,
            OcrResult ocrResult,
            long now,
            int w,
            int h,
            ScanImage sourceFrame,
            FrameInfo frameInfo
    ) {
        String sideName = side.name();
        String sessionId = session.sessionId;
        // Every QR code is inspected on every processed frame, even when the OCR text is blank.
        for (String qr : qrResult.qrCodes) {
            PiiDetector.inspect(
                    sideName,
                    "QR",
                    qr,
                    sessionId,
                    now
            );
        }
        // Blank OCR in both scripts, or a non-positive size, returns no boxes. It also skips the
        // evidence log, the mask and the strong-hit check.
        if (StringsKt.isBlank(ocrResult.latinText)
                && StringsKt.isBlank(ocrResult.devanagariText)
                || w <= 0
                || h <= 0) {
            return CollectionsKt.emptyList();
        }
        // OCR text goes to the evidence log only for a non-blank session id that already has an
        // entry in EvidenceWriter.sessions. The table is locked once for the check and again for
        // the writes.
        if (!StringsKt.isBlank(sessionId)) {
            HashMap<String, EvidenceSink> table = EvidenceWriter.sessions;
            boolean known;
            synchronized (table) {
                known = table.containsKey(CallDirs.keyOf(sessionId));
            }
            if (known) {
                List<OcrLine> allLines = CollectionsKt.plus(ocrResult.latinLines, ocrResult.devanagariLines);
                ArrayList<String> ocrLines = new ArrayList<>(allLines.size());
                for (OcrLine line : allLines) {
                    ocrLines.add(line.text);
                }
                try {
                    if (!StringsKt.isBlank(sessionId) && !ocrLines.isEmpty()) {
                        synchronized (table) {
                            EvidenceSink sink = table.get(CallDirs.keyOf(sessionId));
                            if (sink != null && !sink.discarded) {
                                for (String text : ocrLines) {
                                    // Caps are checked before each line: 3000 entries per sink and
                                    // 600 OCR entries. Reaching either stops the rest of this
                                    // frame's lines.
                                    if (sink.entryCount >= 3000) {
                                        break;
                                    }
                                    if (sink.ocrCount >= 600) {
                                        break;
                                    }
                                    int letters = 0;
                                    for (int i = 0; i < text.length(); i++) {
                                        if (Character.isLetterOrDigit(text.charAt(i))) {
                                            letters++;
                                        }
                                    }
                                    if (letters >= 3) {
                                        // seenKeys rejects a side, kind and normalized text it
                                        // already holds. A line visible across many frames is
                                        // therefore recorded once.
                                        if (sink.seenKeys.add(sideName + "|OCR|" + EvidenceWriter.normalize(text))) {
                                            EvidenceWriter.record(sink, sideName, "OCR", text, now);
                                            sink.ocrCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Evidence failures are only logged, and detection goes on.
                    String detail = t.getMessage();
                    String message = "[RANDOM] " + detail;
                    Log.w("EVIDENCE", message);
                }
            }
        }

        // Brightness table shared by both line lists; stays null when it can't be built.
        float[] luma = null;
        try {
            luma = ScanMath.lumaTable(frameInfo, w, h);
        } catch (Throwable t) {
            // the boxes are then measured without it
        }
        // Both line lists are measured against the same frame and brightness table.
        ArrayList<TextBox> latinBoxes = toTextBoxes(
                sourceFrame,
                w,
                h,
                frameInfo,
                luma,
                ocrResult.latinLines
        );
        ArrayList<TextBox> devaBoxes = toTextBoxes(
                sourceFrame,
                w,
                h,
                frameInfo,
                luma,
                ocrResult.devanagariLines
        );
        PersonMask personMask = PersonMask.current;
        MaskResult mask;
        if (personMask != null) {
            List<TextBox> allBoxes = CollectionsKt.plus(latinBoxes, devaBoxes);
            boolean needsMask = false;
            // The mask is wanted when a box with score at least 0.03 and at least 3 letters or
            // digits has strength at least 0.6, a phone from lookupPhone, or a split candidate
            // that RecentPhoneRing.matches. Separately, any box, whatever its score, qualifies when
            // phoneOf returns at least 3 characters.
            for (TextBox box : allBoxes) {
                String value = box.text;
                if (box.score() >= 0.03f) {
                    int letters = 0;
                    for (int i = 0; i < value.length(); i++) {
                        if (Character.isLetterOrDigit(value.charAt(i))) {
                            letters++;
                        }
                    }
                    if (letters >= 3) {
                        if (box.strength >= 0.6f || PiiDetector.lookupPhone(value, false) != null) {
                            needsMask = true;
                            break;
                        }
                        boolean ringMatch = false;
                        for (String cand : PhoneCandidates.splitCandidates(value)) {
                            if (RecentPhoneRing.matches(cand)) {
                                ringMatch = true;
                                break;
                            }
                        }
                        if (ringMatch) {
                            needsMask = true;
                            break;
                        }
                    }
                }
                String phone = PiiDetector.phoneOf(value);
                if (phone != null && phone.length() >= 3) {
                    needsMask = true;
                    break;
                }
            }
            if (needsMask) {
                try {
                    long started = SystemClock.elapsedRealtime();
                    // A failed segmentation is logged and leaves the mask null, so the boxes are
                    // returned unmasked.
                    mask = personMask.segment(frameInfo, w, h);
                    if (PiiDetector.debuggable) {
                        Log.i("PII-CAM", "[" + side.name() + "] person mask " + (SystemClock.elapsedRealtime() - started)
                                + " ms, person " + String.format("%.2f", mask.score));
                    }
                } catch (Throwable t) {
                    String detail = t.getMessage();
                    String tag = "SCAN-" + side.name();
                    String message = "person mask failed: " + detail;
                    Log.e("MLKIT", "[MLKIT][" + tag + "] " + message, t);
                    mask = null;
                }
            } else {
                mask = null;
            }
        } else {
            mask = null;
        }
        if (mask != null) {
            latinBoxes = applyPersonMask(mask, latinBoxes);
            devaBoxes = applyPersonMask(mask, devaBoxes);
        }
        // The mask score is passed when a mask was applied, and -1 otherwise.
        ScanFrame scan = new ScanFrame(
                sessionId,
                sideName,
                now,
                startTime,
                latinBoxes,
                devaBoxes,
                NonLatinTransliterator.INSTANCE::toLatin,
                mask != null ? mask.score : -1f
        );
        try {
            // A TraceSink is built only when PiiDetector.debuggable is set; otherwise null is
            // passed.
            TraceSink trace = PiiDetector.debuggable ? new TraceSink(scan, 1) : null;
            ArrayList<StrongHit> hits = PiiDetector.INSTANCE.findStrong(
                    scan,
                    PiiDetector.INSTANCE::speechSince,
                    PiiDetector.INSTANCE::spokenPieces,
                    trace
            );
            for (StrongHit hit : hits) {
                if (PiiDetector.debuggable) {
                    String who = scan.side;
                    ArrayList<String> kinds = new ArrayList<>();
                    for (PolicyValue match : hit.matches) {
                        kinds.add(match.value);
                    }
                    String shown = StringsKt.take(hit.text, 60);
                    Log.i("PII-CAM", "[" + who + "] HIT strong " + kinds + " \"" + shown + "\"");
                }
                // Each strong hit becomes a Detection. It is applied to the call rule only for a
                // non-blank session. A hit timestamp of zero or less falls back to the frame's
                // time.
                Detection detection = new Detection(
                        scan.side,
                        hit.kind,
                        hit.text,
                        CollectionsKt.emptyList(),
                        hit.matches,
                        0f,
                        0f,
                        256
                );
                if (!StringsKt.isBlank(scan.sessionId)) {
                    long time = hit.timestamp;
                    if (time <= 0L) {
                        time = scan.timestamp;
                    }
                    PiiDetector.applyCallRule(scan.sessionId, time, detection);
                }
            }
        } catch (Throwable t) {
            Log.e(
                    "PII",
                    "[PII][" + scan.side + "][OCR] camera check failed (ignored)",
                    t
            );
        }
        return CollectionsKt.plus(latinBoxes, devaBoxes);
    }

    // Throttle: 700 ms while a PII cooldown runs, 1.5 s while text is in view, else 3 s.
    public final boolean shouldProcess(long now) {
        if (stopped) {
            return false;
        }
        // Example: now = 10000 and cooldownUntil = 12000 pick 700 ms, so a frame 500 ms after the
        // last one is refused. With no cooldown, visible text picks 1500 ms, and otherwise 3000 ms
        // applies.
        int interval = (now < cooldownUntil) ? 700
                : hasOcrText ? 1500 : 3000;
        if (now - lastScanTime < interval) {
            return false;
        }
        // The window restarts before the busy claim. A frame turned away because the worker is
        // busy still pushes the next try out by a full interval.
        lastScanTime = now;
        if (startTime == 0L) startTime = now;
        // Only one caller can switch the flag from false to true. Everyone else is refused until
        // it is cleared.
        return busy.compareAndSet(false, true);
    }

    // Keeps a JPEG copy of the analyzed frame on disk, so any misdetection can be studied
    // afterwards. Capped at 400 frames per scanner.
    public final void saveDebugFrame(byte[] nv21, int w, int h, int rot, long now) {
        try {
            // The cap is read before any work is done. A failed dump doesn't count against it.
            if (dumpCount >= 400) return;
            // Two levels above the session's directory.
            File parent = session.dir.getParentFile();
            // The dump folder sits beside the session directory's grandparent, as
            // ocr_dump/<sessionId>. A null grandparent makes the path relative.
            File dumpDir = new File(
                    parent != null ? parent.getParentFile() : null,
                    "ocr_dump/" + session.sessionId
            );
            // The result of mkdirs is ignored. A missing folder shows up as a failure when opening
            // the output stream, which the outer catch logs.
            dumpDir.mkdirs();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] jpeg;
            // The whole w x h frame is compressed at quality 85 into memory before rotation.
            try {
                YuvImage yuv = new YuvImage(
                        nv21,
                        ImageFormat.NV21,
                        w,
                        h,
                        null
                );
                Rect rect = new Rect(0, 0, w, h);
                yuv.compressToJpeg(
                        rect,
                        85,
                        baos
                );
                jpeg = baos.toByteArray();
            } catch (Throwable t1) {
                // On failure the stream is closed through StreamCloser, and the original throwable
                // is then rethrown to the outer catch.
                try {
                    throw t1;
                } finally {
                    StreamCloser.closeSuppressed(baos, t1);
                }
            }
            baos.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(
                    jpeg,
                    0,
                    jpeg.length
            );
            // An undecodable JPEG ends the dump silently, and the count is not advanced.
            if (bmp == null) return;
            Bitmap out;
            // A nonzero rot is turned clockwise by rot degrees with filtering, so the file shows
            // the frame upright as the OCR saw it.
            if (rot % 360 == 0) {
                out = bmp;
            } else {
                int srcW = bmp.getWidth();
                int srcH = bmp.getHeight();
                Matrix m = new Matrix();
                m.postRotate(rot);
                out = Bitmap.createBitmap(bmp, 0, 0, srcW, srcH, m, true);
            }
            File outFile = new File(
                    dumpDir,
                    side.name() + "_" + now + ".jpg"
            );
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                out.compress(
                        Bitmap.CompressFormat.JPEG,
                        85,
                        fos
                );
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    StreamCloser.closeSuppressed(fos, t);
                }
            }
            fos.close();
            // The rotated copy is recycled only when it is a separate bitmap, and the decoded one
            // always is. This prevents the same bitmap from being recycled twice.
            if (out != bmp) out.recycle();
            bmp.recycle();
            dumpCount++;
        } catch (Throwable t) {
            String tag = "SCAN-" + side.name();
            String errMsg = "debug frame dump failed: " + t.getMessage();
            Log.e("MLKIT",
                    "[MLKIT][" + tag + "] " + errMsg,
                    t
            );
        }
    }

    // Logs the QR and OCR error messages that came with the results.
    public final void logErrors(QrResult qrResult, OcrResult ocrResult) {
        // A QR error is logged once, and each OCR error is logged on its own line.
        String msg = qrResult.error;
        if (msg != null) {
            String tag = "QR-" + side.name();
            Log.e("MLKIT", "[MLKIT][" + tag + "] " + msg, null);
        }
        for (String error : ocrResult.errors) {
            String tag = "OCR-" + side.name();
            Log.e("MLKIT", "[MLKIT][" + tag + "] " + error, null);
        }
    }

    /**
     * Copies the boxes with three shares from the 256x256 mask filled in: cells labeled 0
     * and not excluded inside the box, cells labeled 4 inside the box, and cells labeled 2
     * in the box grown by the mask margin or the box height.
     */
    public static final ArrayList<TextBox> applyPersonMask(MaskResult mask, ArrayList<TextBox> boxes) {
        ArrayList<TextBox> out = new ArrayList<>(boxes.size());
        for (TextBox b : boxes) {
            float left = b.left;
            float bottom = b.bottom;
            float right = b.right;
            float top = b.top;
            byte[] labels = mask.labels;
            float grid = 256;

            // Box fractions are clamped to 0..1 and scaled to the 256 grid. Starts are capped at
            // 255, and ends are kept in start+1..256, so every box covers at least one cell.
            // Example: left 0.5 and right 0.52 give columns 128..132.
            int x0 = (int) (IntRangeFactory.clampFloat(left, 0.0F, 1.0F) * grid);
            if (x0 > 255) {
                x0 = 255;
            }
            int x1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(right, 0.0F, 1.0F) * grid), x0 + 1, 256);
            int y0 = (int) (IntRangeFactory.clampFloat(top, 0.0F, 1.0F) * grid);
            if (y0 > 255) {
                y0 = 255;
            }
            int y1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(bottom, 0.0F, 1.0F) * grid), y0 + 1, 256);
            int cells = 0;
            int free = 0;
            for (; y0 < y1; y0++) {
                for (int x = x0; x < x1; x++) {
                    cells++;
                    int index = y0 * 256 + x;
                    // A cell counts as free only when its label is 0 and mask.excluded is false at
                    // the same index.
                    if (labels[index] == 0 && !mask.excluded.getValue()[index]) {
                        free++;
                    }
                }
            }
            float freeShare;
            if (cells == 0) {
                freeShare = 0.0F;
            } else {
                freeShare = (float) free / cells;
            }

            // The same rectangle is rebuilt for the share of cells labeled 4.
            int fx0 = (int) (IntRangeFactory.clampFloat(left, 0.0F, 1.0F) * grid);
            if (fx0 > 255) {
                fx0 = 255;
            }
            int fx1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(right, 0.0F, 1.0F) * grid), fx0 + 1, 256);
            int fy0 = (int) (IntRangeFactory.clampFloat(top, 0.0F, 1.0F) * grid);
            if (fy0 > 255) {
                fy0 = 255;
            }
            int fy1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(bottom, 0.0F, 1.0F) * grid), fy0 + 1, 256);
            int fourCells = 0;
            int fours = 0;
            for (; fy0 < fy1; fy0++) {
                for (int x = fx0; x < fx1; x++) {
                    fourCells++;
                    if (labels[fy0 * 256 + x] == 4) {
                        fours++;
                    }
                }
            }
            float labelFourShare = fourCells == 0 ? 0.0F : (float) fours / fourCells;

            // The growth is mask.margin converted from cells to a fraction, or the box height when
            // that is larger. Example: margin 8 gives 0.03125, so a box 0.05 high grows by 0.05 on
            // each side.
            float margin = Math.max(mask.margin / grid, bottom - top);
            float grownTop = top - margin;
            float grownRight = right + margin;
            float grownBottom = bottom + margin;
            int gx0 = (int) (IntRangeFactory.clampFloat(left - margin, 0.0F, 1.0F) * grid);
            if (gx0 > 255) {
                gx0 = 255;
            }
            int gx1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(grownRight, 0.0F, 1.0F) * grid), gx0 + 1, 256);
            int gy0 = (int) (IntRangeFactory.clampFloat(grownTop, 0.0F, 1.0F) * grid);
            if (gy0 > 255) {
                gy0 = 255;
            }
            // The grown rectangle is clamped like the others, so near a frame edge it is cut off
            // rather than shifted.
            int gy1 = IntRangeFactory.clampInt((int) (IntRangeFactory.clampFloat(grownBottom, 0.0F, 1.0F) * grid), gy0 + 1, 256);
            int nearCells = 0;
            int twos = 0;
            for (; gy0 < gy1; gy0++) {
                for (int x = gx0; x < gx1; x++) {
                    nearCells++;
                    if (labels[gy0 * 256 + x] == 2) {
                        twos++;
                    }
                }
            }
            out.add(TextBox.copyWith(
                            b,
                            null,
                            freeShare,
                            labelFourShare,
                            nearCells == 0 ? 0.0F : (float) twos / nearCells,
                            255
                    )
            );
        }
        return out;
    }

    /** Appends one JSON entry per OCR line: script, text, confidence and relative height. */
    public static final void putLines(JSONArray out, int height, String alphabet, List<OcrLine> lines) throws JSONException {
        for (OcrLine line : lines) {
            // "h" is the line height divided by height. A divisor of zero or less gives
            // 0.0 instead of dividing.
            out.put(new JSONObject()
                    .put("r", alphabet)
                    .put("t", line.text)
                    .put("c", line.confidence)
                    .put("h", height > 0 ? (double) (line.bottom - line.top) / height : 0.0));
        }
    }

    /**
     * Turns OCR lines into boxes in frame-relative coordinates, with the measured
     * confidence (1 when it can't be measured) and strength (0 when it can't be measured).
     */
    public static final ArrayList<TextBox> toTextBoxes(
            ScanImage image,
            int w,
            int h,
            FrameInfo frameInfo,
            float[] luma,
            List<OcrLine> lines
    ) {
        ArrayList<TextBox> result = new ArrayList<>(lines.size());
        for (OcrLine l : lines) {
            // -1 marks a measurement that failed. It becomes confidence 1 and strength 0 when the
            // box is built.
            float strength = -1.0f;
            float confidence = -1.0f;
            try {
                confidence = ScanMath.confidenceOf(image, w, h, l);
            } catch (Throwable throwable) {
                // stays negative and falls back below
            }
            try {
                strength = ScanMath.strengthOf(frameInfo, w, h, l, luma);
            } catch (Throwable throwable2) {
                // stays negative and falls back below
            }
            // Pixel edges are divided by the frame size. Example: left 320 in a 640-wide frame
            // gives 0.5.
            float height = h;
            float width = w;
            result.add(new TextBox(
                    l.text,
                    l.confidence,
                    l.top / height,
                    l.bottom / height,
                    l.left / width,
                    l.right / width,
                    confidence < 0.0f ? 1.0f : confidence,
                    strength < 0.0f ? 0.0f : strength,
                    -1.0f,
                    -1.0f,
                    -1.0f
            ));
        }
        return result;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased, so the original throwable propagates as is. Callers write
        // "throw rethrow(t)" to satisfy the compiler.
        throw (T) thrown;
    }
}
