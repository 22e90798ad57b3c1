/*
 * What text recognition read in one frame, in both scripts: the flat texts, the lines (boxes in the upright
 * frame), the frame time and the engine errors met on the way.
 */
package app.scan;

import java.util.List;

public final class OcrResult {
    public final String latinText;
    public final String devanagariText;
    public final long timestamp;
    public final List<String> errors;
    public final List<OcrLine> latinLines;
    public final List<OcrLine> devanagariLines;

    public OcrResult(String latinText, String devanagariText, long timestamp, List<String> errors,
                     List<OcrLine> latinLines, List<OcrLine> devanagariLines) {
        this.latinText = latinText;
        this.devanagariText = devanagariText;
        this.timestamp = timestamp;
        this.errors = errors;
        this.latinLines = latinLines;
        this.devanagariLines = devanagariLines;
    }
}
