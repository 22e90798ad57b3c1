/*
 * Fixed rules of PII screening: which lines are junk, which lines the label model must not be
 * trusted on, the ask patterns for short lines, the label threshold, the value types that count
 * (core ones always, weak ones only with context) and the contact context a bare number needs.
 */
package app.pii;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.text.Regex;

public final class PiiRules {
    public static final float threshold = 0.5f;
    public static final Set<String> coreTypes = Set.of("PHONE", "EMAIL", "UPI");
    public static final Set<String> weakTypes = Set.of("NUMBER");

    private static final String CONTACT = "(number|numbar|nambar|contact|mobile|phone|whats ?app|insta(gram)?|id|upi|gpay|paytm|email|mail)";
    private static final String REQUEST = "(do|de|dedo|dijiye|dena|batao|bata|bhejo|bhej|send|give|share|tell|bolo|likho)";
    /** A request for contact details or a move to another app, on lower-cased text. */
    public static final Regex askPattern = new Regex("\\b" + CONTACT + "\\b.*(\\b" + REQUEST + "\\b|\\?)|\\b" + REQUEST + "\\b.*\\b" + CONTACT + "\\b");
    /** One- or two-word asks such as "number?" or "whatsapp do". */
    public static final Regex shortAskPattern = new Regex("^" + CONTACT + "( " + REQUEST + "| please)? ?\\??$");

    private static final Pattern BRACKETED = Pattern.compile("^[\\[(*].*[\\])*]$");
    private static final Pattern ONE_CHAR = Pattern.compile("^([^0-9])\\1{4,}$");
    private static final Pattern HALLUCINATION = Pattern.compile("thank(s| you) for watching|please subscribe|subscribe to (my|the|our) channel|like and subscribe");
    private static final Pattern NUMBER_CONTEXT = Pattern.compile("\\b(number|numbar|nambar|contact|phone|mobile|whats ?app|call|likh\\w*|note|save|id|upi|gpay|paytm)\\b");
    private static final Pattern OTHER_NUMBER = Pattern.compile("(\\b(rs|rupees?|rupaye|rupay|paise|paisa|dollars?|minutes?|mins?|baje|o'clock|hours?|ghante|saal|years?|age|umar|kg|km|percent)\\b|₹)");
    private static final Set<String> FILLERS = Set.of("haan", "han", "ha", "ok", "okay", "ji", "hello", "hi", "hmm", "hm", "yes", "no", "achha", "acha", "theek", "thik", "hai", "and", "aur");

    private PiiRules() {
    }

    /** Speech-to-text junk: tags like "[music]", one repeated character, known hallucinations, repetition loops. */
    public static boolean isGarbage(String cleanText) {
        String lower = cleanText.toLowerCase(Locale.ROOT).trim();
        if (BRACKETED.matcher(lower).matches() || ONE_CHAR.matcher(lower.replace(" ", "")).matches()
                || HALLUCINATION.matcher(lower).find()) return true;
        // a loop repeats one word; digits and number words are left out, since "nine nine nine" is a number
        HashMap<String, Integer> counts = new HashMap<>();
        int total = 0;
        int most = 0;
        for (String word : TextTokens.words(lower)) {
            if (isNumberToken(word)) continue;
            total++;
            most = Math.max(most, counts.merge(word, 1, Integer::sum));
        }
        return total >= 4 && most * 10 > total * 6;
    }

    /** A single word with no line before it. */
    public static boolean isLoneWord(String cleanText, String previousText) {
        return TextTokens.words(cleanText.toLowerCase(Locale.ROOT)).size() == 1 && previousText.trim().isEmpty();
    }

    /** Lines of only digits, number words and fillers carry no words for the model; their values speak for them. */
    public static boolean skipsModel(String cleanText) {
        for (String word : TextTokens.words(cleanText.toLowerCase(Locale.ROOT))) {
            if (!isNumberToken(word) && !FILLERS.contains(word)) return false;
        }
        return true;
    }

    /** A NUMBER of at least 4 digits said with contact words and without money, time or age words. */
    public static boolean hasNumberContext(String text, List values) {
        boolean longNumber = false;
        for (Object it : values) {
            PolicyValue v = (PolicyValue) it;
            if ("NUMBER".equals(v.type) && v.value.length() >= 4) longNumber = true;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        return longNumber && NUMBER_CONTEXT.matcher(lower).find() && !OTHER_NUMBER.matcher(lower).find();
    }

    private static boolean isNumberToken(String word) {
        return word.chars().allMatch(Character::isDigit) || Lexicon.lookup(word) != null;
    }
}
