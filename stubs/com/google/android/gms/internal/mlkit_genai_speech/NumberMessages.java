/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): an R8-outlined "prefix + number" message.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class NumberMessages {
    private NumberMessages() {
    }

    public static String prefixed(int number, String prefix) {
        return prefix + number;
    }
}
