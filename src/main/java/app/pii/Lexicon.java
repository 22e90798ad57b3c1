/*
 * The spoken number-word table of call speech: loaded from
 * assets/pii/number_words.json, a JSON object from a word to its digit as a string ("nau": "9")
 * or to a repeat count as a number ("double": 2). normalize brings STT and OCR text into the form
 * the table is keyed in; lookup gives the digit string or repeat count of a word, or null.
 */
package app.pii;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Lexicon {
    public static final Map<String, Object> words = new ConcurrentHashMap<>();
    /** The same table under the name the chat check and the loader use. */
    public static final Map<String, Object> entries = words;

    private Lexicon() {
    }

    public static void load(String json) throws JSONException {
        load(words, json);
    }

    /** Replaces a number-word table (word -> digits, or a repeat count) with the JSON object's. */
    static void load(Map<String, Object> words, String json) throws JSONException {
        JSONObject table = new JSONObject(json);
        HashMap<String, Object> loaded = new HashMap<>();
        Iterator<String> keys = table.keys();
        while (keys.hasNext()) {
            String word = keys.next();
            Object value = table.get(word);
            loaded.put(word.toLowerCase(Locale.ROOT), value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value.toString());
        }
        // the table never looks empty to a reader while it is reloaded
        words.putAll(loaded);
        words.keySet().retainAll(loaded.keySet());
    }

    /** NFKC, Devanagari digits as ASCII digits, whitespace runs as one space; idempotent. */
    public static String normalize(String text) {
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0966' && c <= '\u096F') c = (char) ('0' + (c - '\u0966'));
            if (Character.isWhitespace(c) && c != '\n') {
                if (out.length() > 0 && out.charAt(out.length() - 1) == ' ') continue;
                c = ' ';
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The digit string ("9") or repeat count (2) of a number word, or null. */
    public static Object lookup(String word) {
        return words.get(word.toLowerCase(Locale.ROOT));
    }
}
