/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the base of every built message.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public abstract class zzagg {
}
