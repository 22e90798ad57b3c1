/*
 * The QR side of a call part's scanner: holds the QR reading session, opened on the first frame and closed by
 * MaintenanceTask kind 2 in the background. read never throws: a decoding failure comes back as the error.
 */
package app.scan;

import app.session.Session;

import java.util.Collections;

public final class ResourceHolder {
    public final ResourceSlot qrSlot;
    public Session reader;

    public ResourceHolder(ResourceSlot qrSlot) {
        this.qrSlot = qrSlot;
    }

    public QrResult read(byte[] nv21, int w, int h) {
        Session session;
        synchronized (this) {
            if (reader == null) reader = new Session(qrSlot);
            session = reader;
        }
        try {
            return new QrResult(session.decode(nv21, w, h), null);
        } catch (Throwable t) {
            return new QrResult(Collections.emptyList(), "QR decoding failed: " + t);
        }
    }
}
