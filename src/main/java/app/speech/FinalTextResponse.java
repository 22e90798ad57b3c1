/*
 * Carries one text string as a SpeechResponse value. Equality uses instanceof on this exact final
 * type, so it never matches a PartialTextResponse holding the same text. The hash and the string
 * form come from the text alone.
 */
package app.speech;

import app.text.StringConcat;

import kotlin.jvm.internal.Intrinsics;

public final class FinalTextResponse extends SpeechResponse {
    public final String text;

    public FinalTextResponse(String text) {
        super();
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FinalTextResponse)) {
            return false;
        }
        FinalTextResponse finalTextResponse = (FinalTextResponse) other;
        return Intrinsics.areEqual(this.text, finalTextResponse.text);
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        // For the text "hello" this yields FinalTextResponse(text=hello).
        StringBuilder sb = new StringBuilder("FinalTextResponse(text=");
        return StringConcat.concat(sb, this.text, ")");
    }
}
