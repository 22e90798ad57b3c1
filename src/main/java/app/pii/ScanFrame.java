/*
 * One analysed camera frame handed to PiiDetector.findStrong: the call, the side, the frame time, the time the
 * scanner saw its first frame, the Latin and Devanagari boxes, the transliterator for Devanagari text, and the
 * person score of the mask (-1 when no mask was applied).
 */
package app.pii;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class ScanFrame {
    public final String sessionId;
    public final String side;
    public final long timestamp;
    public final long startTime;
    public final ArrayList<TextBox> latin;
    public final ArrayList<TextBox> devanagari;
    public final Function1<String, String> toLatin;
    public final float personScore;

    public ScanFrame(String sessionId, String side, long timestamp, long startTime, ArrayList<TextBox> latin,
                     ArrayList<TextBox> devanagari, Function1<String, String> toLatin, float personScore) {
        this.sessionId = sessionId;
        this.side = side;
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.latin = latin;
        this.devanagari = devanagari;
        this.toLatin = toLatin;
        this.personScore = personScore;
    }
}
