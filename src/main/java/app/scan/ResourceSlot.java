/*
 * Holds one engine client of a call part, opened on first use and closed (set to null) by MaintenanceTask kind 2
 * when the app is in the background with no call. The slot itself is the lock for both.
 */
package app.scan;

import app.reader.ReaderHandle;
import app.vision.Reader;

public final class ResourceSlot {
    /** Reader.TEXT or Reader.QR. */
    public final int kind;
    public ReaderHandle reader;

    public ResourceSlot(int kind) {
        this.kind = kind;
    }

    public synchronized Reader open() {
        if (reader == null) reader = new Reader(kind);
        return (Reader) reader;
    }
}
