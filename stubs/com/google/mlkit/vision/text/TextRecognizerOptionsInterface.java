// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface: says which script a text
// recognizer client reads.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    /** "Latn" or "Deva". */
    String getScript();
}
