/*
 * One accepted camera frame on the scanner's worker thread (kind 0): turns the I420 copy into NV21 and releases
 * it, reads QR codes and text, merges the second reads of digit lines (fixDigitReads) and hands everything to
 * processFrame. A failure before processFrame is logged and frees the scanner's busy flag; a watchdog
 * (the scanner's timeoutTask) frees it too if the frame hangs.
 */
package app.scan;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.webrtc.VideoFrame;

public final class FrameTask implements Runnable {
    /** How long a frame may take before the watchdog frees the busy flag. */
    public static final long TIMEOUT_MS = 15000L;

    public final FrameScanner scanner;
    public final VideoFrame.Buffer buffer;
    public final int rotation;
    public final long now;
    public final int kind;

    public FrameTask(FrameScanner scanner, VideoFrame.Buffer buffer, int rotation, long now, int kind) {
        this.scanner = scanner;
        this.buffer = buffer;
        this.rotation = rotation;
        this.now = now;
        this.kind = kind;
    }

    @Override
    public void run() {
        CallPartsManager.handler.postDelayed(scanner.timeoutTask, TIMEOUT_MS);
        try {
            byte[] nv21;
            int w, h;
            QrResult qr;
            OcrResult ocr;
            try {
                try {
                    VideoFrame.I420Buffer i420 = (VideoFrame.I420Buffer) buffer;
                    w = i420.getWidth();
                    h = i420.getHeight();
                    nv21 = toNv21(i420);
                } finally {
                    buffer.release();
                }
                qr = scanner.qrReader.read(nv21, w, h);
                ocr = scanner.ocrReader.read(nv21, w, h, rotation, now);
                ArrayList<OcrLine> focus = new ArrayList<>();
                ArrayList<List<OcrLine>> reread = new ArrayList<>();
                for (OcrLine line : CollectionsKt.plus(ocr.latinLines, ocr.devanagariLines)) {
                    if (!line.rereads.isEmpty()) {
                        focus.add(line);
                        reread.add(line.rereads);
                    }
                }
                if (!focus.isEmpty()) ocr = scanner.fixDigitReads(ocr, focus, reread);
            } catch (Throwable t) {
                Log.e("MLKIT", "[MLKIT][SCAN-" + scanner.side.name() + "] frame read failed: " + t.getMessage(), t);
                scanner.busy.set(false);
                return;
            }
            try {
                scanner.processFrame(qr, ocr, nv21, w, h, rotation, now);
            } catch (Throwable t) {
                Log.e("MLKIT", "[MLKIT][SCAN-" + scanner.side.name() + "] frame processing failed: " + t.getMessage(), t);
            }
        } finally {
            CallPartsManager.handler.removeCallbacks(scanner.timeoutTask);
        }
    }

    /** NV21: the w x h luma plane, then one interleaved V/U pair per 2x2 block. */
    public static byte[] toNv21(VideoFrame.I420Buffer i420) {
        int w = i420.getWidth();
        int h = i420.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] out = new byte[w * h + 2 * cw * ch];
        ByteBuffer y = i420.getDataY();
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) out[row * w + col] = y.get(row * i420.getStrideY() + col);
        }
        int at = w * h;
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                out[at++] = v.get(row * i420.getStrideV() + col);
                out[at++] = u.get(row * i420.getStrideU() + col);
            }
        }
        return out;
    }
}
