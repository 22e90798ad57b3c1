/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): a features-block message holding one flag.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcw extends zzagg {
    public boolean enabled;

    public static zzcu zza() {
        return new zzcu();
    }

    @Override
    public String toString() {
        return "zzcw{" + enabled + "}";
    }
}
