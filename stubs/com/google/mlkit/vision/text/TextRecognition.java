// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition: hands out text recognizer clients.
package com.google.mlkit.vision.text;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getScript());
    }
}
