/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the request DSL entry: wraps a request builder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzds {
    private zzds() {
    }

    public static zzdt zza(zzdt builder) {
        return builder;
    }
}
