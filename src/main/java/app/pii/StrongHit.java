/*
 * A confirmed camera hit: the source kind ("OCR_LATIN" or "OCR_DEVANAGARI"), the box text, the values matched in
 * it and the time of the frame it was seen in (matched exactly against the saved frame).
 */
package app.pii;

import java.util.List;

public final class StrongHit {
    public final String kind;
    public final String text;
    public final List<PolicyValue> matches;
    public final long timestamp;

    public StrongHit(String kind, String text, List<PolicyValue> matches, long timestamp) {
        this.kind = kind;
        this.text = text;
        this.matches = matches;
        this.timestamp = timestamp;
    }
}
