/*
 * Carries one text string as a SpeechResponse value. Equality uses instanceof on this exact final
 * type, so it never matches a FinalTextResponse holding the same text. The hash and the string
 * form come from the text alone.
 */
package app.speech;

import app.text.StringConcat;

import kotlin.jvm.internal.Intrinsics;

public final class PartialTextResponse extends SpeechResponse {
    public final String text;

    public PartialTextResponse(String text) {
        super();
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PartialTextResponse)) {
            return false;
        }
        PartialTextResponse partialTextResponse = (PartialTextResponse) other;
        return Intrinsics.areEqual(this.text, partialTextResponse.text);
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        // For the text "hel" this yields PartialTextResponse(text=hel).
        StringBuilder sb = new StringBuilder("PartialTextResponse(text=");
        return StringConcat.concat(sb, this.text, ")");
    }
}
