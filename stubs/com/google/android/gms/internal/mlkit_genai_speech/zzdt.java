/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the request builder: zzb sets the config, zza builds the request.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdt {
    private final zzdr message = new zzdr();

    public void zzb(zzdj config) {
        message.config = config;
    }

    public zzdr zza() {
        return message;
    }
}
