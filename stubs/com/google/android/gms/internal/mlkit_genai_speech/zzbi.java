/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the latency message: a preference and its flag.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbi extends zzagg {
    public zzbg preference;
    public boolean enabled;

    public static zzbe zza() {
        return new zzbe();
    }

    @Override
    public String toString() {
        return "zzbi{" + preference + "=" + enabled + "}";
    }
}
