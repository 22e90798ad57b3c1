/*
 * The character sets of the PII model file: the magic is ASCII, the labels are UTF-8.
 */
package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {
    public static final Charset headerCharset = StandardCharsets.US_ASCII;
    public static final Charset labelCharset = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
