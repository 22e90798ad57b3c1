/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the builder of the recognizer config message zzdj.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdi {
    private final zzdj message = new zzdj();

    public void zzb(String recognizerConfig) {
        message.recognizerConfig = recognizerConfig;
    }

    public void zza(zzakm mode) {
        message.mode = mode;
    }

    public void zzd(String languageTag) {
        message.languageTag = languageTag;
    }

    public void zze(zzm placement) {
        message.placement = placement;
    }

    public void zzc(zzbd features) {
        message.features = features;
    }

    public zzagg zzn() {
        return message;
    }
}
