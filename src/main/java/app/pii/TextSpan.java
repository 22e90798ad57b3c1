/*
 * A piece of text found in a longer text, with its place there (start inclusive, end exclusive).
 */
package app.pii;

import app.ranges.IndexRange;

public final class TextSpan {
    public final String text;
    public final IndexRange range;

    public TextSpan(String text, IndexRange range) {
        this.text = text;
        this.range = range;
    }
}
