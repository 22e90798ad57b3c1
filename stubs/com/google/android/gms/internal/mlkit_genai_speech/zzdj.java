/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the recognizer config message: model config, mode, language tag, placement, features.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdj extends zzagg {
    public String recognizerConfig;
    public zzakm mode;
    public String languageTag;
    public zzm placement;
    public zzbd features;

    public static zzdi zza() {
        return new zzdi();
    }

    @Override
    public String toString() {
        return "zzdj{recognizerConfig=" + recognizerConfig + ", mode=" + mode + ", languageTag=" + languageTag
                + ", placement=" + placement + ", features=" + features + "}";
    }
}
