/*
 * The outcome of one Android recognizer run: the best text and its confidence, or an error, plus a
 * trace of the recognizer callbacks seen.
 */
package app.lorrilio;

public final class RecognitionResult {
    public final String text;
    public final String error;
    public final float confidence;
    public final String trace;

    public RecognitionResult(String text, String error, float confidence, String trace) {
        this.text = text;
        this.error = error;
        this.confidence = confidence;
        this.trace = trace;
    }
}
