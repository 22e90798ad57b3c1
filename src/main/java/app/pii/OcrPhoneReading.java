/*
 * One OCR phone reading of a camera frame: the frame's elapsedRealtime, the digits read, and its
 * vote weight (2 when the number also stands in the frame's compact text, else 1).
 */
package app.pii;

public final class OcrPhoneReading {
    public final long timeMs;
    public final String digits;
    public final int weight;

    public OcrPhoneReading(long timeMs, String digits, int weight) {
        this.timeMs = timeMs;
        this.digits = digits;
        this.weight = weight;
    }
}
