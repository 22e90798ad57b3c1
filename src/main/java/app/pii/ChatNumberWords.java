/*
 * The chat check. words is the chat number-word table, loaded from
 * assets/pii/chat_number_words.json: a word to its digit as a string ("nau": "9") or to a repeat
 * count as a number ("double": 2). normalize writes chat text in one form: Latin letters (through
 * transliterate, set to NonLatinTransliterator at start-up), lower case, single spaces, and number
 * words as digits ("double five" -> "55"). evaluate gives one PolicyResult per message, in order.
 * Each message is normalised with DispatchFunction 18 and screened for phone numbers, e-mail and
 * UPI ids (ValueExtractor), a long number said with contact words, and handles (PiiPatterns.base,
 * trimmed by DispatchFunction 20). A phone number split over the sender's last messages (the
 * turns and the messages before it) counts as PHONE_JOINED, and those earlier messages are masked
 * too. With the model, the message's intents are scored given the text before it; a message with
 * both a value and an intent is blocked under its top intent. Turns and messages without a role
 * belong to realm.
 */
package app.pii;

import app.evidence.MaskFormatter;
import app.lorrilio.ChatPolicyWrapper;
import app.tasks.DispatchFunction;
import app.text.RegexMatch;

import kotlin.Pair;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatNumberWords implements policy.ChatPolicyRegistry {
    public static final policy.ChatPolicyRegistry registry = new ChatNumberWords();
    public static final Map<String, Object> words = new ConcurrentHashMap<>();
    public static volatile Function1<String, String> transliterate = text -> text;

    /** Earlier texts of the same sender joined with a message to find a split phone number. */
    private static final int JOIN_LINES = 3;
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    private ChatNumberWords() {
    }

    public static void load(String json) throws JSONException {
        Lexicon.load(words, json);
    }

    public static String normalize(String text) {
        String latin = Normalizer.normalize(transliterate.invoke(text), Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(latin.length());
        String repeatWord = null;
        int repeat = 1;
        for (String token : latin.trim().split("\\s+")) {
            Object known = words.get(ValueExtractor.trimPunctuation(token));
            if (known instanceof Integer) {
                if (repeatWord != null) out.append(out.length() > 0 ? " " : "").append(repeatWord);
                repeatWord = token;
                repeat = (Integer) known;
                continue;
            }
            String piece = known != null ? known.toString() : token;
            // a repeat word applies to the number after it; before anything else it stays a word
            if (repeatWord != null) {
                piece = known != null || DIGITS.matcher(token).matches() ? piece.repeat(repeat) : repeatWord + " " + piece;
                repeatWord = null;
            }
            if (out.length() > 0) out.append(' ');
            out.append(piece);
        }
        if (repeatWord != null) out.append(out.length() > 0 ? " " : "").append(repeatWord);
        return out.toString();
    }

    public static ArrayList evaluate(List turns, ArrayList messages, ChatPolicyWrapper wrapper, String realm) {
        DispatchFunction clean = new DispatchFunction(18);
        // earlier texts in order: {role, id, normalised text}
        ArrayList<String[]> history = new ArrayList<>();
        for (Object turn : turns) {
            ChatMessage message = turn instanceof ChatMessage ? (ChatMessage) turn : new ChatMessage(null, realm, String.valueOf(turn));
            history.add(new String[]{message.role != null ? message.role : realm, message.id, (String) clean.invoke(message.text)});
        }
        ArrayList<PolicyResult> results = new ArrayList<>(messages.size());
        for (Object item : messages) {
            ChatMessage message = (ChatMessage) item;
            String role = message.role != null ? message.role : realm;
            String text = (String) clean.invoke(message.text);
            List<PolicyValue> values = valuesOf(text);
            LinkedHashMap<String, String> maskedEarlier = new LinkedHashMap<>();
            List<PolicyValue> joined = joinedPhones(history, role, text, values, maskedEarlier);
            values.addAll(joined);
            String previous = history.isEmpty() ? "" : history.get(history.size() - 1)[2];
            List<Pair> intents = Collections.emptyList();
            if (wrapper != null && !PiiRules.skipsModel(text) && !PiiRules.isLoneWord(text, previous)) {
                intents = wrapper.intents(text, previous);
            }
            String masked = values.isEmpty() ? null : mask(text, values);
            String block = !values.isEmpty() && !intents.isEmpty() ? (String) intents.get(0).getFirst() : null;
            results.add(new PolicyResult(values, intents, block, masked, maskedEarlier));
            history.add(new String[]{role, message.id, text});
        }
        return results;
    }

    /** Phone numbers, e-mail and UPI ids, numbers with contact context, then handles. */
    private static List<PolicyValue> valuesOf(String text) {
        List<PolicyValue> found = ValueExtractor.extract(text);
        ArrayList<PolicyValue> values = new ArrayList<>();
        for (PolicyValue value : found) {
            if (PiiRules.coreTypes.contains(value.type)
                    || ("NUMBER".equals(value.type) && PiiRules.hasNumberContext(text, found))) {
                values.add(value);
            }
        }
        DispatchFunction span = new DispatchFunction(20);
        for (RegexMatch match : PiiPatterns.base.findAll(text)) {
            TextSpan handle = (TextSpan) span.invoke(match);
            if (handle != null && handle.text.length() > 1) {
                values.add(new PolicyValue("HANDLE", handle.text));
            }
        }
        return values;
    }

    /**
     * Phone numbers that only appear when this text follows the sender's last texts. The earlier
     * texts holding their digits are masked into maskedEarlier (those with an id).
     */
    private static List<PolicyValue> joinedPhones(List<String[]> history, String role, String text, List<PolicyValue> values, Map<String, String> maskedEarlier) {
        ArrayList<String[]> own = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0 && own.size() < JOIN_LINES; i--) {
            if (role.equals(history.get(i)[0])) own.add(0, history.get(i));
        }
        ArrayList<PolicyValue> joined = new ArrayList<>();
        if (own.isEmpty() || !DIGITS.matcher(text).find()) {
            return joined;
        }
        HashSet<String> seen = new HashSet<>();
        for (PolicyValue value : values) seen.add(value.value);
        for (String[] earlier : own) {
            for (PolicyValue value : ValueExtractor.extract(earlier[2])) seen.add(value.value);
        }
        for (int count = 1; count <= own.size(); count++) {
            List<String[]> window = own.subList(own.size() - count, own.size());
            StringBuilder line = new StringBuilder();
            for (String[] earlier : window) line.append(earlier[2]).append(' ');
            for (PolicyValue value : ValueExtractor.extract(line.append(text).toString())) {
                if ("PHONE".equals(value.type) && seen.add(value.value)) {
                    joined.add(new PolicyValue("PHONE_JOINED", value.value));
                    for (String[] earlier : window) {
                        String masked = maskDigits(earlier[2], value.value);
                        if (earlier[1] != null && !masked.equals(earlier[2])) maskedEarlier.put(earlier[1], masked);
                    }
                }
            }
        }
        return joined;
    }

    /** The text with each value masked: e-mail, UPI ids and handles by MaskFormatter, digits as stars. */
    private static String mask(String text, List<PolicyValue> values) {
        String masked = text;
        for (PolicyValue value : values) {
            if (value.value.chars().allMatch(Character::isDigit)) {
                masked = maskDigits(masked, value.value);
            } else {
                masked = masked.replace(value.value, MaskFormatter.format(value.type, value.value));
            }
        }
        return masked;
    }

    /** Each run of digits that is a piece of number becomes stars. */
    private static String maskDigits(String text, String number) {
        Matcher run = DIGITS.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (run.find()) {
            if (number.contains(run.group())) {
                out.append(text, last, run.start()).append("*".repeat(run.group().length()));
                last = run.end();
            }
        }
        return out.append(text.substring(last)).toString();
    }
}
