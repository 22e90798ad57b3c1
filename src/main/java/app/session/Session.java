/*
 * A QR reading session of one call part: it reads frames through the part's QR reader, which it opens in the
 * reader's slot when the slot is empty (after the readers were freed). Closed in the background with the readers.
 */
package app.session;

import app.scan.ResourceSlot;
import app.vision.Reader;

import java.util.List;

public final class Session {
    public final ResourceSlot slot;
    public int framesRead;
    private volatile boolean closed;

    public Session(ResourceSlot slot) {
        this.slot = slot;
    }

    public List<String> decode(byte[] nv21, int w, int h) throws Exception {
        if (closed) throw new IllegalStateException("QR session is closed");
        Reader reader = slot.open();
        framesRead++;
        return reader.readQr(nv21, w, h);
    }

    public void close() {
        closed = true;
    }
}
