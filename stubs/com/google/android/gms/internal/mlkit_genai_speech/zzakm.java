/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the recognition mode enum.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzakm {
    AMBIENT_CONTINUOUS
}
