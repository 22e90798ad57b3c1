/*
 * The QR codes decoded in one frame, and the decoder's error message when decoding failed (null otherwise).
 */
package app.scan;

import java.util.List;

public final class QrResult {
    public final List<String> qrCodes;
    public final String error;

    public QrResult(List<String> qrCodes, String error) {
        this.qrCodes = qrCodes;
        this.error = error;
    }
}
