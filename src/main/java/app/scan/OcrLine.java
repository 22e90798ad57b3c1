/*
 * One recognized text line: text, engine confidence and pixel edges in the upright (rotated) frame, the words it
 * is made of and, for a line with digits, its second reads from an enlarged crop. Equal by value, so it can key a
 * map (FrameScanner.fixDigitReads).
 */
package app.scan;

import java.util.List;
import java.util.Objects;

public final class OcrLine extends ScanLine {
    public final float confidence;
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;
    public final List<OcrLine> elements;
    public final List<OcrLine> rereads;

    public OcrLine(String text, float confidence, int top, int bottom, int left, int right,
                   List<OcrLine> elements, List<OcrLine> rereads) {
        super(text, confidence);
        this.confidence = confidence;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.elements = elements;
        this.rereads = rereads;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OcrLine)) return false;
        OcrLine l = (OcrLine) o;
        return text.equals(l.text) && Float.compare(confidence, l.confidence) == 0 && top == l.top && bottom == l.bottom
                && left == l.left && right == l.right && elements.equals(l.elements) && rereads.equals(l.rereads);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, confidence, top, bottom, left, right, elements, rereads);
    }

    @Override
    public String toString() {
        return "OcrLine(" + text + ", c=" + confidence + ", [" + left + "," + top + "," + right + "," + bottom + "])";
    }
}
