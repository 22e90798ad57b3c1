/*
 * The speech-to-text engine TurnTranscriber uses for a turn. The order is fixed by TurnTranscriber's
 * ordinal switch: the Android on-device recognizer (falling back to ML Kit), ML Kit alone, whisper.
 */
package app.lorrilio;

public enum SttEngine {
    ANDROID,
    MLKIT,
    WHISPER
}
