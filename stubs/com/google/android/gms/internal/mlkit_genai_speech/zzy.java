/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the enforcement enum of the enforcement message.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzy {
    ALWAYS_ENFORCED
}
