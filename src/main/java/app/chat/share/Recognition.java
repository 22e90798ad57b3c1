/*
 * One recognized line of a conversation as SharingDetector keeps it: time, side ("HOST" or
 * "USER"), source ("STT" speech, "OCR..." or "QR" camera text), text, and the (label, score)
 * segments and value-type spans reported with it. The text checks the detector's rules use are
 * worked out from the lower-cased text with SharingDetector's patterns and word tables, each once,
 * on first use.
 */
package app.chat.share;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.text.Regex;

public final class Recognition {
    public final long timestampMs;
    public final String side;
    public String source;
    public final String text;
    /** kotlin.Pair(String label, Number score) elements. */
    public final ArrayList segments = new ArrayList();
    /** Value types found in the line, such as "PHONE", "EMAIL" or "HAND_WRITING". */
    public final ArrayList spans = new ArrayList();

    /** The line is phone talk: number, contact, call, note, an app or payment name... */
    public final Lazy wordLazy;
    /** "email", "upi", "phone" or "handle" for a contact value written in the text, else null. */
    public final Lazy kindLazy;
    /** The line is about an age, money, a time or an in-app id, so digits after it are not contact. */
    public final Lazy idLazy;
    /** The line asks for contact details, without a refusal. */
    public final Lazy flagLazy;
    /** The line spells at least three single letters. */
    public final Lazy spelledLazy;
    /** The line has a spelling cue: under score, dot, at the rate, capital... */
    public final Lazy spellingCueLazy;
    /** The line talks about a number, an id or an app account. */
    public final Lazy idCueLazy;
    /** The line tells of a contact or id already sent, saved or noted. */
    public final Lazy receivedLazy;
    /** The line names a social channel or page. */
    public final Lazy profileLazy;
    /** The line holds a number of at least seven digits. */
    public final Lazy longLazy;

    private final String lower;
    private String cleaned;

    public Recognition(long timestampMs, String side, String source, String text) {
        this.timestampMs = timestampMs;
        this.side = side;
        this.source = source;
        this.text = text;
        this.lower = text.toLowerCase(Locale.ROOT);
        wordLazy = LazyKt.lazy(() -> find(SharingDetector.PHONE_CONTEXT_PATTERN));
        kindLazy = LazyKt.lazy(this::kind);
        idLazy = LazyKt.lazy(() -> find(SharingDetector.ACCOUNT_ID_PATTERN) || find(SharingDetector.AGE_PATTERN)
                || find(SharingDetector.MONEY_PATTERN)
                || pattern(SharingDetector.TIME_PATTERN).matcher(withoutOneMinute()).find());
        flagLazy = LazyKt.lazy(() -> find(SharingDetector.REQUEST_PATTERN)
                && (find(SharingDetector.CONTACT_PATTERN) || find(SharingDetector.SOCIAL_APP_PATTERN))
                && !find(SharingDetector.NEGATION_PATTERN));
        spelledLazy = LazyKt.lazy(() -> {
            Matcher m = pattern(SharingDetector.SINGLE_LETTER_PATTERN).matcher(lower);
            int letters = 0;
            while (m.find()) letters++;
            return letters >= 3;
        });
        spellingCueLazy = LazyKt.lazy(() -> find(SharingDetector.SPELLING_PATTERN));
        idCueLazy = LazyKt.lazy(() -> find(SharingDetector.ID_PATTERN) || find(SharingDetector.APP_NAME_PATTERN));
        receivedLazy = LazyKt.lazy(() -> (find(SharingDetector.SAVE_NOTE_PATTERN) || find(SharingDetector.SHARED_ACTION_PATTERN))
                && (find(SharingDetector.CONTACT_PATTERN) || find(SharingDetector.SOCIAL_APP_PATTERN) || find(SharingDetector.ID_PATTERN))
                && !find(SharingDetector.NEGATION_PATTERN) && !find(SharingDetector.REQUEST_PATTERN));
        profileLazy = LazyKt.lazy(() -> find(SharingDetector.SOCIAL_PLATFORM_PATTERN) && find(SharingDetector.CHANNEL_PATTERN));
        longLazy = LazyKt.lazy(() -> lower.replaceAll("[^0-9]", "").length() >= 7 || getCleaned().length() >= 7);
    }

    public boolean isSpeech() {
        return "STT".equalsIgnoreCase(source);
    }

    public boolean isVisualSource() {
        return source != null && (source.toUpperCase(Locale.ROOT).startsWith("OCR") || source.equalsIgnoreCase("QR"));
    }

    /** True when some segment carries one of the labels with a score of at least min. */
    public boolean hasLabelAtLeast(Set labels, float min) {
        for (Object o : segments) {
            if (o instanceof Pair && labels.contains(((Pair) o).getFirst()) && ((Pair) o).getSecond() instanceof Number
                    && ((Number) ((Pair) o).getSecond()).floatValue() >= min) {
                return true;
            }
        }
        return false;
    }

    /**
     * The digits the line dictates, or "" when it is not a dictation. Digits, spoken digit words
     * and "double"/"triple" count; filler words are skipped; any other word makes the line talk,
     * so "mera number nine eight" gives "98" but "sat baje aana" gives "".
     */
    public String getCleaned() {
        if (cleaned == null) cleaned = clean();
        return cleaned;
    }

    private String clean() {
        Map digitWords = (Map) SharingDetector.DIGIT_WORDS;
        Map repeatWords = (Map) SharingDetector.REPEAT_WORDS;
        StringBuilder digits = new StringBuilder();
        int repeat = 1;
        for (String part : pattern(SharingDetector.NON_ALNUM_PATTERN).split(withoutOneMinute())) {
            if (part.isEmpty()) continue;
            Matcher split = pattern(SharingDetector.LETTERS_DIGITS_PATTERN).matcher(part);
            String[] tokens = split.matches() ? new String[]{split.group(1), split.group(2)} : new String[]{part};
            for (String token : tokens) {
                String digit;
                if (token.matches("[0-9]+")) {
                    digit = token;
                } else if (digitWords.containsKey(token)) {
                    // a word such as "tu" is mapped to null: it may not be a digit at all
                    digit = (String) digitWords.get(token);
                    if (digit == null) continue;
                } else if (repeatWords.containsKey(token)) {
                    repeat = ((Number) repeatWords.get(token)).intValue();
                    continue;
                } else if (SharingDetector.FILLER_WORDS.contains(token)) {
                    continue;
                } else {
                    return "";
                }
                for (int i = 0; i < repeat; i++) digits.append(digit);
                repeat = 1;
            }
        }
        return digits.toString();
    }

    private String kind() {
        if (find(SharingDetector.EMAIL_PATTERN)) return "email";
        if (find(SharingDetector.UPI_HANDLE_PATTERN)) return "upi";
        Pattern mobile = pattern(SharingDetector.INDIAN_MOBILE_PATTERN);
        Matcher numbers = pattern(SharingDetector.PHONE_NUMBER_PATTERN).matcher(lower);
        while (numbers.find()) {
            if (mobile.matcher(numbers.group().replaceAll("[^0-9]", "")).matches()) return "phone";
        }
        if (mobile.matcher(getCleaned()).matches()) return "phone";
        if (find(SharingDetector.HANDLE_PATTERN)) return "handle";
        return null;
    }

    /** The lower-cased text with "ek minute" and the like blanked out. */
    private String withoutOneMinute() {
        return pattern(SharingDetector.ONE_MINUTE_PATTERN).matcher(lower).replaceAll(" ");
    }

    private boolean find(Regex regex) {
        return pattern(regex).matcher(lower).find();
    }

    private static Pattern pattern(Regex regex) {
        return regex.toPattern();
    }
}
