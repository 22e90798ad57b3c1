/*
 * Debug trace of one frame's strong-hit check (kind 1: the camera, tag PII-CAM).
 */
package app.pii;

import android.util.Log;

public final class TraceSink {
    public final ScanFrame frame;
    public final int kind;

    public TraceSink(ScanFrame frame, int kind) {
        this.frame = frame;
        this.kind = kind;
    }

    public void log(String message) {
        Log.i(kind == 1 ? "PII-CAM" : "PII", "[" + frame.side + "] " + message);
    }
}
