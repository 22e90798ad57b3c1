/*
 * Writes Devanagari text in Latin letters, the way Hinglish chat and speech spell it ("नौ" ->
 * "nau", "सात" -> "saat", "९" -> "9"), so the number-word tables, which are keyed in Latin, read
 * both scripts. Latin and other characters pass unchanged. toLatin is the one conversion;
 * transliterateNonLatin is the same under the name the speech and camera code call statically.
 */
package app.chat.share;

import java.util.HashMap;
import java.util.Map;

public final class NonLatinTransliterator {
    public static final NonLatinTransliterator INSTANCE = new NonLatinTransliterator();
    public static final NonLatinTransliterator instance = INSTANCE;

    private static final Map<Character, String> CONSONANTS = new HashMap<>();
    private static final Map<Character, String> VOWELS = new HashMap<>();
    private static final Map<Character, String> SIGNS = new HashMap<>();
    private static final char VIRAMA = '\u094D';

    static {
        String[] consonants = {"क", "k", "ख", "kh", "ग", "g", "घ", "gh", "ङ", "n", "च", "ch", "छ", "chh", "ज", "j",
                "झ", "jh", "ञ", "n", "ट", "t", "ठ", "th", "ड", "d", "ढ", "dh", "ण", "n", "त", "t", "थ", "th", "द", "d",
                "ध", "dh", "न", "n", "प", "p", "फ", "ph", "ब", "b", "भ", "bh", "म", "m", "य", "y", "र", "r", "ल", "l",
                "व", "v", "श", "sh", "ष", "sh", "स", "s", "ह", "h"};
        for (int i = 0; i < consonants.length; i += 2) CONSONANTS.put(consonants[i].charAt(0), consonants[i + 1]);
        String[] vowels = {"अ", "a", "आ", "aa", "इ", "i", "ई", "ee", "उ", "u", "ऊ", "oo", "ऋ", "ri", "ए", "e", "ऐ", "ai",
                "ओ", "o", "औ", "au"};
        for (int i = 0; i < vowels.length; i += 2) VOWELS.put(vowels[i].charAt(0), vowels[i + 1]);
        // vowel signs after a consonant, and the nasal and aspiration marks
        String[] signs = {"ा", "aa", "ि", "i", "ी", "ee", "ु", "u", "ू", "oo", "ृ", "ri", "े", "e", "ै", "ai", "ो", "o",
                "ौ", "au", "ं", "n", "ँ", "n", "ः", "h"};
        for (int i = 0; i < signs.length; i += 2) SIGNS.put(signs[i].charAt(0), signs[i + 1]);
    }

    private NonLatinTransliterator() {
    }

    public String toLatin(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String consonant = CONSONANTS.get(c);
            if (consonant != null) {
                out.append(consonant);
                int next = i + 1;
                while (next < text.length() && text.charAt(next) == '\u093C') next++; // nukta
                char following = next < text.length() ? text.charAt(next) : ' ';
                // the inherent "a" is sounded before another consonant or a nasal mark; a vowel
                // sign or a virama replaces it, and it is silent at the end of a word
                if (CONSONANTS.containsKey(following) || following == '\u0902' || following == '\u0901' || following == '\u0903') {
                    out.append('a');
                }
                continue;
            }
            if (c >= '\u0966' && c <= '\u096F') {
                out.append((char) ('0' + (c - '\u0966')));
            } else if (VOWELS.containsKey(c)) {
                out.append(VOWELS.get(c));
            } else if (SIGNS.containsKey(c)) {
                out.append(SIGNS.get(c));
            } else if (c != VIRAMA && c != '\u093C') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String transliterateNonLatin(String text) {
        return INSTANCE.toLatin(text);
    }
}
