/*
 * Patterns of the chat check: base finds social-media handles ("@name", not the @ of an e-mail
 * or UPI id); separators finds the characters put between digits to hide a number ("98-76.54"),
 * which the chat-text normaliser (DispatchFunction 18) turns into spaces.
 */
package app.pii;

import app.text.TextPattern;

public final class PiiPatterns {
    public static final TextPattern base = new TextPattern("(?<![\\w.@])@[A-Za-z0-9_.]{3,30}");
    public static final TextPattern separators = new TextPattern("(?<=[0-9])[\\s.,_\\-|/*~]+(?=[0-9])");

    private PiiPatterns() {
    }
}
