/*
 * Stand-in for ML Kit GenAI's SpeechRecognizerResponse (renamed into app.speech): the parent of
 * PartialTextResponse and FinalTextResponse.
 */
package app.speech;

public abstract class SpeechResponse {
    public SpeechResponse() {
    }
}
