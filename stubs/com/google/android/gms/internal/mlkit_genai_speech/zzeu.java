/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the builder of the one-flag message zzew.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzeu {
    private final zzew message = new zzew();

    public void zza(boolean enabled) {
        message.enabled = enabled;
    }

    public zzagg zzn() {
        return message;
    }
}
