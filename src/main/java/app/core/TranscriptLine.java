/*
 * One line of a transcript; text holds what the line carries (a PiiEntity for entity lines).
 */
package app.core;

public final class TranscriptLine {
    public final Object text;

    public TranscriptLine(Object text) {
        this.text = text;
    }
}
