/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the builder of the features block zzbd.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbb {
    private final zzbd message = new zzbd();

    public void zzb(zzbi latency) {
        message.latency = latency;
    }

    public void zzc(zzcw value) {
        message.zzcw = value;
    }

    public void zza(zzaa enforcement) {
        message.enforcement = enforcement;
    }

    public void zzd(zzew value) {
        message.zzew = value;
    }

    public zzagg zzn() {
        return message;
    }
}
