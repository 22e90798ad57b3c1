/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the features block: latency, zzcw, enforcement (optional), zzew.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbd extends zzagg {
    public zzbi latency;
    public zzcw zzcw;
    public zzaa enforcement;
    public zzew zzew;

    public static zzbb zza() {
        return new zzbb();
    }

    @Override
    public String toString() {
        return "zzbd{latency=" + latency + ", zzcw=" + zzcw + ", enforcement=" + enforcement + ", zzew=" + zzew + "}";
    }
}
