/*
 * Splits lower-cased text into word tokens: runs of letters (of any script, with their marks),
 * digits and apostrophes.
 */
package app.pii;

import java.util.ArrayList;
import java.util.List;

public final class TextTokens {
    private TextTokens() {
    }

    public static List<String> words(String lowerText) {
        ArrayList<String> out = new ArrayList<>();
        for (String piece : lowerText.split("[^\\p{L}\\p{M}\\p{N}']+")) {
            if (!piece.isEmpty()) out.add(piece);
        }
        return out;
    }
}
