/*
 * Stand-in for ML Kit GenAI's SpeechRecognizerOptions (renamed into app.options): the recognition
 * locale (a java.util.Locale) and the feature ids (a zzhk set of Integer).
 */
package app.options;

import com.google.android.gms.internal.mlkit_genai_speech.zzhk;

import java.util.Locale;

public final class SpeechOptions {
    public final Object locale;
    public final Object features;

    public SpeechOptions(Locale locale, zzhk features) {
        this.locale = locale;
        this.features = features;
    }
}
