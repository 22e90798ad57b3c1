/*
 * The outcome of one whisper model run: the raw reply text ("<lang>|<scores>\n<text>") or an error.
 * The leading int is the outcome kind; 1 is the only one used.
 */
package results;

public final class SttOutcome {
    public final int kind;
    public final String text;
    public final String error;

    public SttOutcome(int kind, String text, String error) {
        this.kind = kind;
        this.text = text;
        this.error = error;
    }
}
