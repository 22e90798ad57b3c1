/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the latency preference enum.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzbg {
    OPTIMIZE_LATENCY
}
