/*
 * The verdict for one screened line: the labels the model gave (label/score pairs, best first),
 * the values found in it, the best label score and the host refusal score. Bit 0x100 of the flags
 * marks a strong hit the camera scanner found. isFlagged and isStrong decide whether the line is
 * reported and whether the call rule may send it at once.
 */
package app.pii;

import java.util.List;

public final class Detection {
    public final String side;
    public final String source;
    public final String text;
    public final List labels;
    public final List values;
    public final float score;
    public final float refusal;
    public final boolean fromCamera;

    public Detection(String side, String source, String text, List labels, List values, float score, float refusal, int flags) {
        this.side = side;
        this.source = source;
        this.text = text;
        this.labels = labels;
        this.values = values;
        this.score = score;
        this.refusal = refusal;
        this.fromCamera = (flags & 0x100) != 0;
    }

    /** True when the line has a label, or a value that reportDetection would put in the record. */
    public boolean isFlagged() {
        if (!labels.isEmpty()) return true;
        for (Object it : values) {
            PolicyValue v = (PolicyValue) it;
            if (!PiiRules.weakTypes.contains(v.type) || fromCamera
                    || ("NUMBER".equals(v.type) && PiiRules.hasNumberContext(text, values))) return true;
        }
        return false;
    }

    /** A camera hit or a concrete core value (a phone, e-mail ...) is strong; labels alone are weak. */
    public boolean isStrong() {
        if (!isFlagged()) return false;
        if (fromCamera) return true;
        for (Object it : values) {
            if (!PiiRules.weakTypes.contains(((PolicyValue) it).type)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Detection[" + side + "/" + source + " \"" + text + "\" labels=" + labels + " values=" + values
                + " score=" + score + " refusal=" + refusal + (fromCamera ? " camera" : "") + "]";
    }
}
