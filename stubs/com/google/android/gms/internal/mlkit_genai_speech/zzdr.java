/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the recognition request message: its config.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdr extends zzagg {
    public zzdj config;

    public static zzdt zza() {
        return new zzdt();
    }

    @Override
    public String toString() {
        return "zzdr{config=" + config + "}";
    }
}
