/*
 * One flagged line as the evidence recorder keeps it: when and on which side it was seen, its
 * source ("STT", "OCR..." or "QR"), the model's (label, score) pairs, the (type, masked value)
 * pairs of the values found, and the line's text.
 */
package app.chat.share;

import java.util.List;

public final class EvidenceDetection {
    public final long atEpochMs;
    public final String side;
    public final String source;
    /** kotlin.Pair(String label, Float score) elements. */
    public final List intents;
    /** kotlin.Pair(String type, String masked) elements. */
    public final List values;
    public final String text;

    public EvidenceDetection(long atEpochMs, String side, String source, List intents, List values, String text) {
        this.atEpochMs = atEpochMs;
        this.side = side;
        this.source = source;
        this.intents = intents;
        this.values = values;
        this.text = text;
    }
}
