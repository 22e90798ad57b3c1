/*
 * Watchdog of a FrameScanner (kind 18): posted while a frame is read, it frees the busy flag of a frame that hangs
 * in the engines, so the scanner takes frames again.
 */
package app.common;

import app.scan.FrameScanner;

import android.util.Log;

public final class TimeoutTask implements Runnable {
    public final FrameScanner scanner;
    public final int kind;

    public TimeoutTask(FrameScanner scanner, int kind) {
        this.scanner = scanner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (scanner.busy.compareAndSet(true, false)) {
            Log.w("MLKIT", "[MLKIT][SCAN-" + scanner.side.name() + "] frame took too long: scanner freed for the next one");
        }
    }
}
