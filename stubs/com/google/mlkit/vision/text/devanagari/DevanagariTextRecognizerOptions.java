// Stand-in for ML Kit's com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions: options of the
// Devanagari-script text recognizer.
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final DevanagariTextRecognizerOptions DEFAULT_OPTIONS = new DevanagariTextRecognizerOptions();

    public String getScript() {
        return "Deva";
    }
}
