/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the builder of the latency message zzbi.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbe {
    private final zzbi message = new zzbi();

    public void zzb(zzbg preference) {
        message.preference = preference;
    }

    public void zza(boolean enabled) {
        message.enabled = enabled;
    }

    public zzagg zzn() {
        return message;
    }
}
