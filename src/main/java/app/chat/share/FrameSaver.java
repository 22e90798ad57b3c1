/*
 * Stores the camera frames of one call that carried QR codes or text, so an evidence package can
 * show the frame a flagged line was read from. Each frame becomes <SIDE>_<epochMs>.jpg (as
 * captured, not rotated) plus a .json sidecar: the scanner's QR/OCR data with file, atEpochMs,
 * side and rotation added. Frames older than 30 s are deleted unless the evidence recorder still
 * needs them (spareClockSource gives the time from which a call's data is needed).
 */
package app.chat.share;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.evidence.AtomicFileWriter;
import app.evidence.EvidenceStorage;
import kotlin.jvm.functions.Function1;

public final class FrameSaver {
    /** callId -> Long epoch ms from which the call's frames are still needed, or null. */
    public static volatile Function1 spareClockSource;
    /** callId -> Long epoch ms from which the call's audio segments are still needed, or null. */
    public static volatile Function1 audioClockSource;

    /** The call id the frames belong to. */
    public final String sessionId;
    /** The call's frames directory, filesDir/evidence_calls/<call>/frames. */
    public final File dir;

    public FrameSaver(File filesDir, String sessionId) {
        this.sessionId = sessionId;
        this.dir = new File(EvidenceStorage.callDir(filesDir, sessionId), "frames");
    }

    /** Saves one NV21 frame with its sidecar; a failure is logged and the frame is dropped. */
    public void saveFrame(CameraSide side, long now, byte[] nv21, int w, int h, int rot, JSONObject json) {
        try {
            dir.mkdirs();
            String base = side.name() + "_" + now;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 85, jpeg)) {
                throw new IllegalStateException("JPEG encoding failed");
            }
            AtomicFileWriter.write(new File(dir, base + ".jpg"), jpeg.toByteArray());
            json.put("file", base + ".jpg").put("atEpochMs", now).put("side", side.name()).put("rotation", rot);
            // the sidecar goes last: a frame counts only once its sidecar exists
            AtomicFileWriter.write(new File(dir, base + ".json"), json.toString().getBytes(StandardCharsets.UTF_8));
            prune(now);
        } catch (Throwable t) {
            Log.w("EVIDENCE", "[EVIDENCE] frame not saved: " + t.getMessage());
        }
    }

    /** Deletes frames taken before now - 30 s and before the time the recorder still needs. */
    private void prune(long now) {
        long keepFrom = now - 30000L;
        Function1 clock = spareClockSource;
        Object needed = clock == null ? null : clock.invoke(sessionId);
        if (needed != null) keepFrom = Math.min(keepFrom, ((Number) needed).longValue());
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            int at = name.indexOf('_');
            int dot = name.indexOf('.', at + 1);
            if (at < 0 || dot < 0) continue;
            try {
                if (Long.parseLong(name.substring(at + 1, dot)) < keepFrom) f.delete();
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
