// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions: options of the Latin-script
// text recognizer.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    public String getScript() {
        return "Latn";
    }
}
