/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the enforcement message of the features block.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaa extends zzagg {
    public zzy enforcement;

    public static zzw zza() {
        return new zzw();
    }

    @Override
    public String toString() {
        return "zzaa{" + enforcement + "}";
    }
}
