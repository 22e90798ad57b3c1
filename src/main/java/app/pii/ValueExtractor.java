/*
 * Finds personal values in a line, in text order: PHONE (an Indian mobile, 10 digits from 6-9,
 * after an optional 91 or 0), NUMBER (any other digit sequence), EMAIL and UPI ids. Digits may be
 * written or spoken: number words from Lexicon give digits, and repeat words ("double five")
 * repeat the next digit. Written and spoken pieces that follow each other join into one number.
 * Spoken e-mails ("ravi at the rate gmail dot com") are read too.
 */
package app.pii;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValueExtractor {
    private static final Pattern WRITTEN = Pattern.compile("^\\+?[0-9][0-9\\-().]*$");
    private static final Pattern MOBILE = Pattern.compile("^(91|0)?[6-9][0-9]{9}$");
    private static final Pattern EMAIL = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}");
    private static final Pattern UPI = Pattern.compile("[a-z0-9._-]{2,}@[a-z][a-z0-9]+(?![a-z0-9.])");

    private ValueExtractor() {
    }

    public static List<PolicyValue> extract(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        TreeMap<Integer, PolicyValue> found = new TreeMap<>();
        String spoken = lower.replaceAll("\\s+at the rate( of)?\\s+", "@").replaceAll("(?<=\\S)\\s+dot\\s+(?=\\S)", ".");
        Matcher email = EMAIL.matcher(spoken);
        while (email.find()) found.put(email.start() * 2 + 1, new PolicyValue("EMAIL", email.group()));
        Matcher upi = UPI.matcher(spoken);
        while (upi.find()) found.put(upi.start() * 2 + 1, new PolicyValue("UPI", upi.group()));

        StringBuilder digits = new StringBuilder();
        int start = -1;
        int spokenWords = 0;
        int repeat = 1;
        int position = 0;
        for (String token : lower.split(" ")) {
            String word = trimPunctuation(token);
            Object known = word.isEmpty() ? null : Lexicon.lookup(word);
            String piece = null;
            if (WRITTEN.matcher(word).matches()) {
                piece = word.replaceAll("[^0-9]", "");
            } else if (known instanceof Integer) {
                repeat = (Integer) known;
                if (start < 0) start = position;
            } else if (known != null) {
                piece = known.toString().repeat(repeat);
                spokenWords++;
                repeat = 1;
            } else {
                add(found, start, digits, spokenWords);
                digits.setLength(0);
                start = -1;
                spokenWords = 0;
                repeat = 1;
            }
            if (piece != null) {
                if (start < 0) start = position;
                digits.append(piece);
            }
            position += token.length() + 1;
        }
        add(found, start, digits, spokenWords);
        return new ArrayList<>(found.values());
    }

    private static void add(TreeMap<Integer, PolicyValue> found, int start, StringBuilder digits, int spokenWords) {
        // one spoken word alone ("do", "ek") is usually not a number
        if (digits.length() == 0 || (spokenWords == 1 && digits.length() == 1)) return;
        String value = digits.toString();
        found.put(start * 2, new PolicyValue(MOBILE.matcher(value).matches() ? "PHONE" : "NUMBER", value));
    }

    static String trimPunctuation(String token) {
        int from = 0;
        int to = token.length();
        while (from < to && ",.?!:;\"'".indexOf(token.charAt(from)) >= 0) from++;
        while (to > from && ",.?!:;\"'".indexOf(token.charAt(to - 1)) >= 0) to--;
        return token.substring(from, to);
    }
}
