/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): R8-outlined helpers: z builds a failure Result for an error (code, message, details),
 * j the "prefix + count" text.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import kotlin.ResultKt;

public final class c_2 {
    private c_2() {
    }

    public static Object z(String code, String message, String details) {
        return ResultKt.createFailure(new IllegalStateException(code + ": " + message + (details == null || details.isEmpty() ? "" : " (" + details + ")")));
    }

    public static String j(int count, String prefix) {
        return prefix + count;
    }
}
