/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): the recognizer placement enum.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzm {
    RECOGNIZER_MODE_ONDEVICE_ONLY
}
