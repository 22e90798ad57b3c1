/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the builder of the enforcement message zzaa.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzw {
    private final zzaa message = new zzaa();

    public void zza(zzy enforcement) {
        message.enforcement = enforcement;
    }

    public zzagg zzn() {
        return message;
    }
}
