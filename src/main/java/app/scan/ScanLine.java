/*
 * One line of text read from a camera frame, as the digit re-read selectors (DispatchFunction kinds 7 and 8) see
 * it: its text and the value it is ranked by, the OCR engine's confidence. OcrLine is the full line.
 */
package app.scan;

public class ScanLine {
    public final String text;
    public final float value;

    public ScanLine(String text, float value) {
        this.text = text;
        this.value = value;
    }
}
