/*
 * Watches a conversation's recognized entries, such as speech or camera text from a HOST and a
 * USER side, and decides once whether contact details were shared. Each observe call merges one
 * recognition into a timestamp-ordered list, then re-runs every check over the whole list in a
 * fixed priority order: direct signals first, then "ai:" heuristics, then "share:" heuristics. The
 * first check that fires becomes the verdict, and the stored entries are then dropped. Once a
 * verdict exists, every later call returns at once, so the outcome can't change.
 */
package app.chat.share;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SharingDetector {
    /**
     * Fixed role order for the "pieces" check in observe: HOST runs are tested before USER runs.
     */
    public static final List ROLES = CollectionsKt.listOf(new String[]{"HOST", "USER"});
    /**
     * Labels whose confident presence, at 0.95 or above, puts a speech entry into the phone-speech
     * set used by the "shown" rule.
     */
    public static final Set SENSITIVE_LABELS = SetsKt.setOf(new String[]{"ASK_CONTACT", "MOVE_OTHER_APP", "SHARE_CONTACT"});
    /**
     * Labels that make a HOST speech entry count as a request for contact details in the
     * USER_DIGITS_AFTER_HOST_ASK rule.
     */
    public static final Set ASK_LABELS = SetsKt.setOf(new String[]{"ASK_CONTACT", "MOVE_OTHER_APP"});
    /**
     * Label tested on both sides in the HOST_FLAGGED_SHARING and USER_FLAGGED_SHARING rules.
     */
    public static final Set SHARE_LABELS = SetsKt.setOf("SHARE_CONTACT");
    public static final Regex EMAIL_PATTERN = new Regex("[a-z0-9._%+-]+@[a-z0-9-]+\\.[a-z]{2,}");
    /**
     * A handle of at least two characters, then "@", an optional "ok", then one suffix from the
     * fixed list; both ends need a word boundary, so the suffix can't run on into longer text.
     */
    public static final Regex UPI_HANDLE_PATTERN = new Regex("\\b[a-z0-9._-]{2,}@(ok)?(axis|hdfc|hdfcbank|icici|sbi|ybl|ibl|apl|paytm|upi|axl|okaxis|oksbi|okicici|okhdfcbank|jupiteraxis|fbl|kotak|airtel|freecharge|yesbank|idfcbank|barodampay|pnb|unionbank)\\b");
    public static final Regex HANDLE_PATTERN = new Regex("@[a-z][a-z0-9._]{2,}");
    public static final Regex APP_NAME_PATTERN = new Regex("(under\\s*score|at\\s*the\\s*rate|you\\s*tube|insta|snap|telegram|tele\\s*gram|facebook|phesabuka|\\bfb\\b|gmail|email|jimela|paytm|phone\\s*pe\\b|phonepe|google\\s*pay|gpay|\\bupi\\b|yupi|\\bqr\\b|scanner|skainara|\\bid\\b|a'?idi|username|yuzara)");
    /**
     * Completion phrases, such as writing down, saving or having sent something.
     */
    public static final Regex SAVE_NOTE_PATTERN = new Regex("(\\blikh|\\bnote\\b|\\bnota\\b|save\\s*kar|sev\\s*kar|\\bdone\\b|\\bmila?\\s*gaya\\b|\\bbhej\\s*diya|\\bbheja\\s*(diya|hai)|\\bsend\\s*kar\\s*diya|\\bsent\\b)");
    public static final Regex CONTACT_PATTERN = new Regex("(number|numbar|nambar|nambara|numbr|nmbr|contact|kontaikta|mobile|moba'?ila|\\bid\\b|a'?idi|whats|vhats|watsap|wtsp|insta|telegram|tele\\s*gram|snap|facebook|phesabuka|\\bfb\\b|paytm|phonepe|google\\s*pay|gpay|\\bupi\\b|\\bqr\\b|scanner)");
    public static final Regex PHONE_CONTEXT_PATTERN = new Regex("(number|numbar|nambar|nambara|numbr|nmbr|contact|kontaikta|phone|phona|mobile|moba'?ila|likh|note|nota|\\bsave\\b|\\bsev\\b|\\bcall\\b|\\bkola\\b|\\bid\\b|a'?idi|whats|vhats|watsap|wtsp|insta|telegram|tele\\s*gram|snap|facebook|phesabuka|\\bfb\\b|gmail|email|jimela|paytm|phonepe|google\\s*pay|gpay|\\bupi\\b|yupi)");
    /**
     * Request phrasings, plus a bare "?", so any question counts as a request.
     */
    public static final Regex REQUEST_PATTERN = new Regex("(\\bdo\\b|doge|dogi|dijiye|diji'?e|dijiega|diji'?ega|de\\s*do|de\\s*de|dena|bhejo|bhej\\s*do|batao|bata'?o|bataiye|bata'?iye|bolo|boliye|boli'?e|likhwao|likh\\s*lo|likha\\s*lo|note\\s*karo|aao|a'?o\\b|aaoge|a'?oge|aate|ate\\b|ate\\s*ho|karo|karoge|kareenge|karenge|karte|karate|milega|mil\\s*sakta|mila\\s*sakata|chahiye|cahi'?e|cahii|\\?)");
    public static final Regex NEGATION_PATTERN = new Regex("(\\bnahi\\b|\\bnahin\\b|\\bnahim\\b|\\bnhi\\b|\\bna\\s*ji\\b|\\bmat\\b|mana\\s*hai|allowed\\s*nahi|ala'?uda\\s*nahim|not\\s*allowed|block\\s*ho|banda\\s*ho|band\\s*ho|nahi\\s*de\\s*sakti|nahim\\s*de\\s*sakati)");
    public static final Regex SOCIAL_APP_PATTERN = new Regex("(insta|snap|telegram|tele\\s*gram|facebook|phesabuka|\\bfb\\b|whats|vhats|watsap|wtsp|twitter|\\bx\\s*id\\b|moj|josh|sharechat)");
    public static final Regex SOCIAL_PLATFORM_PATTERN = new Regex("(insta|snap|telegram|tele\\s*gram|facebook|phesabuka|\\bfb\\b|you\\s*tube|yutyub|twitter|\\bmoj\\b|josh|sharechat|threads)");
    public static final Regex SPELLING_PATTERN = new Regex("(under\\s*score|andar\\s*s?kor\\w*|\\bdot\\b|\\bdota\\b|\\bdaut\\b|at\\s*the\\s*rate|\\bcapital\\b|\\bkaipita\\w*|\\bsmall\\s+(?:letter|me|mein|mem)\\b|chhot\\w*\\s+chhot\\w*|chote\\s+chote|\\bbad[ae]\\s+(?:letter|akshar))");
    /**
     * Phrases for an action already done, such as sending, adding, following or searching. The
     * negative lookahead after "jo ... bhej" rejects a following word such as do, de, dena or sak,
     * so request and future forms are excluded.
     */
    public static final Regex SHARED_ACTION_PATTERN = new Regex("(\\bbhej[aei]?\\s*(?:hai|tha|thi|the|hua|hui)\\b|\\bjo\\b.{0,40}\\bbhej[aei]\\b(?!\\s*(?:do|de|dena|deta|deti|doge|dogi|dunga|dungi|denge|raha|rahi|rahe|sak))|\\bbhej\\s*diy[ae]\\b|\\bbhej[aei]\\s*diy[ae]\\b|\\bmila?\\s*gay[ai]\\b|\\badd\\s*(?:kar\\s*liya|kar\\s*li|kiya|kiye|kar\\s*diya)\\b|\\bfollow\\s*(?:kar\\s*liya|kar\\s*li|kiya|kiye|kar\\s*diya)\\b|\\brequest\\s*bhej\\w*\\s*(?:hai|thi|di|diya)\\b|\\bdekh\\s*li\\b|\\bdekhi\\s*(?:hai|thi)\\b|\\bmaine\\s*dekh\\w*|\\bsearch\\s*kiya\\b|\\bsave\\s*kar\\s*liya\\b)");
    public static final Regex ID_PATTERN = new Regex("(number|nambar|nambara|\\bid\\b|a'?idi)");
    public static final Regex CHANNEL_PATTERN = new Regex("(channel|chainal|\\bpage\\b|\\bpej\\b|\\bnaam\\s+hai|\\bname\\s+(?:hai|is)|follow\\s*(?:karo|kar\\s*lo|kar\\s*lena|karna)|search\\s*(?:karo|kar\\s*lo|kar\\s*lena|karna))");
    public static final Regex ACCOUNT_ID_PATTERN = new Regex("(\\bid\\b|a'?idi)\\s*(?:block|band|banda|bana|ban\\b)|(?:is|isa|iss)\\s*(?:app|ep|aip)\\w*\\s*(?:ki|ka|ke)\\s*(?:id|a'?idi)|\\bpeppy\\b|\\blavi\\b|\\bbolvi\\b|\\bniva\\b|\\bpavlo\\b|\\bbuppy\\b");
    /**
     * A lone letter standing at the start or after whitespace, ".", or ",", and followed by one of
     * those or the end of the text. The lookahead leaves the trailing separator unconsumed.
     */
    public static final Regex SINGLE_LETTER_PATTERN = new Regex("(?:^|[\\s.,])[a-z](?=[\\s.,]|$)");
    public static final Regex AGE_PATTERN = new Regex("\\b(age|umar|umra|umr|saal|sal|sala|years?|yrs?|baras|birthday|janmadin|andaza|anda'?ja|guess)\\b|kitni\\s+(hai|h)\\s+tumhari");
    public static final Regex MONEY_PATTERN = new Regex("₹|\\brs\\.?\\s*\\d|\\b(rupa?ye?|rupees?|rupay|rupiya|rupe|hazaa?r|hajara|hajar|hazar|thousand|lakh|lac|lakha|salary|selari|kamai|kama\\s*(lete|leti|lenge|le|te|ti)|kamate|kamati|kama'?i|paise|paisa|pemen?ta|payment|coins?|recharge|recarja|price|rate|fees?|bonus)\\b");
    public static final Regex TIME_PATTERN = new Regex("\\b(baje|baja|bajenge|bajkar|o'?clock|minutes?|minute|minata|minita|minat|ghante?|ghanta|hours?|am|pm|subah|subaha|shaam|raat|rata|tarikh|date|mahina|mahine|mahine|month|months|din|dina|hafta|week|saal)\\b|\\b\\d{1,2}[:.]\\d{2}\\b");
    /**
     * "ek" followed by a minute or second form, kept apart from the broader TIME_PATTERN.
     */
    public static final Regex ONE_MINUTE_PATTERN = new Regex("\\bek\\s+(minute?|minut|minat|minata|minita|second|sec|sekanda)\\b");
    /**
     * Matches any run of characters other than lowercase letters, digits and apostrophes.
     */
    public static final Regex NON_ALNUM_PATTERN = new Regex("[^a-z0-9']+");
    /**
     * Splits a token made of letters followed by digits, such as "abc123", into "abc" and "123". A
     * token with anything after the digits doesn't match.
     */
    public static final Regex LETTERS_DIGITS_PATTERN = new Regex("^([a-z']+)(\\d+)$");
    /**
     * Spoken number words mapped to the digit characters they stand for, in several spellings for
     * each digit.
     */
    public static final Object DIGIT_WORDS = MapsKt.mapOf(new Pair[]{new Pair("zero", "0"), new Pair("jiro", "0"), new Pair("ziro", "0"), new Pair("sifar", "0"), new Pair("oh", "0"), new Pair("one", "1"), new Pair("vana", "1"), new Pair("van", "1"), new Pair("ek", "1"), new Pair("eka", "1"), new Pair("two", "2"), new Pair("tu", (Object) null), new Pair("three", "3"), new Pair("thri", "3"), new Pair("tin", "3"), new Pair("teen", "3"), new Pair("four", "4"), new Pair("phora", "4"), new Pair("char", "4"), new Pair("cara", "4"), new Pair("five", "5"), new Pair("phaiva", "5"), new Pair("pha'iva", "5"), new Pair("panch", "5"), new Pair("pamca", "5"), new Pair("paanch", "5"), new Pair("six", "6"), new Pair("siksa", "6"), new Pair("chhe", "6"), new Pair("che", "6"), new Pair("seven", "7"), new Pair("sevana", "7"), new Pair("sevena", "7"), new Pair("sevan", "7"), new Pair("saat", "7"), new Pair("sat", "7"), new Pair("eight", "8"), new Pair("eta", "8"), new Pair("aath", "8"), new Pair("atha", "8"), new Pair("ath", "8"), new Pair("nine", "9"), new Pair("nain", "9"), new Pair("na'ina", "9"), new Pair("naina", "9"), new Pair("nau", "9")});
    /**
     * Multipliers for the next spoken digit: the "double" forms give 2 and the "triple" forms give
     * 3.
     */
    public static final Object REPEAT_WORDS = MapsKt.mapOf(new Pair[]{new Pair("double", 2), new Pair("dabala", 2), new Pair("dubble", 2), new Pair("triple", 3), new Pair("tripala", 3)});
    /**
     * Words listed in one space-separated string and collected into a set; each word is a separate
     * member.
     */
    public static final Set FILLER_WORDS = CollectionsKt.toSet((Iterable) StringsKt.split("ye yeh yah mera meri mere apna number numbar nambar nambara hai h he likho likh likha likhiye lo note nota karo suniye suno bolo dobara phir fir phira aur aura and then last ka ki ke se to ok okay han haan ham ji vala wala digit pahle pahale first next agla agala", new String[]{" "}, false, 0));
    /**
     * An optional "+", a digit, 8 to 20 digits, spaces, dots or dashes, then a closing digit, so a
     * match is 10 to 23 characters long.
     */
    public static final Regex PHONE_NUMBER_PATTERN = new Regex("\\+?\\d[\\d\\s.-]{8,20}\\d");
    /**
     * Allows an optional "91" or "0" prefix and captures ten digits starting with 6 to 9. For
     * "919876543210" the group is "9876543210"; a nine-digit body doesn't match.
     */
    public static final Regex INDIAN_MOBILE_PATTERN = new Regex("^(?:91|0)?([6-9]\\d{9})$");
    /**
     * Recognitions in non-decreasing timestamp order; observe inserts into this list and scans it
     * in that order.
     */
    public final ArrayList entries = new ArrayList();
    /**
     * Lookup from "timestamp|side|text" to the entry in entries, so repeat reports of the same
     * recognition merge into one entry.
     */
    public final HashMap entryIndex = new HashMap();
    /**
     * Stays null until a check fires; afterwards it holds the prefixed reason, and observe ignores
     * all input.
     */
    public String verdict;

    /**
     * Merges one recognition and re-evaluates the whole conversation, storing the first reason
     * found in verdict. Segments and spans are appended to any existing entry with the same key,
     * so reporting them again adds duplicates. With no verdict the whole list is kept and
     * rescanned on every call.
     */
    public final void observe(long timestampMs, String side, String source, String text, boolean replaceSource, List segments, List spans) {
        // Empty text is dropped before any key is built, and a settled verdict short-circuits
        // everything.
        if (this.verdict == null && text.length() != 0) {
            // Source isn't part of the key, so the same text at the same time from two sources
            // merges into one entry.
            String key = timestampMs + "|" + side + "|" + text;
            Recognition entry = (Recognition) this.entryIndex.get(key);
            if (entry == null) {
                entry = new Recognition(timestampMs, side, source, text);
                this.entryIndex.put(key, entry);
                // keep entries ordered by timestamp
                int place = this.entries.size();

                // The comparison is strict, so a new entry goes after existing entries with an
                // equal timestamp, which keeps arrival order among ties. In-order arrivals stop
                // after one comparison.
                while (place > 0 && ((Recognition) this.entries.get(place - 1)).timestampMs > timestampMs) {
                    --place;
                }

                this.entries.add(place, entry);
            }

            // Without replaceSource the source from the first report is kept; whether an entry
            // counts as visual or speech depends on it.
            if (replaceSource) {
                entry.source = source;
            }

            entry.segments.addAll(segments);
            entry.spans.addAll(spans);

            // Speech entries that look like phone talk, either through wordLazy or a sensitive
            // label at 0.95; visual entries with only handwriting spans are matched against these.
            ArrayList phoneSpeech = new ArrayList();
            for (Object o : this.entries) {
                Recognition candidate = (Recognition) o;
                if (candidate.isSpeech() && ((Boolean) candidate.wordLazy.getValue() || candidate.hasLabelAtLeast(SENSITIVE_LABELS, 0.95F))) {
                    phoneSpeech.add(candidate);
                }
            }

            // Fresh per-side windows on every call, so the "digits" sums are rebuilt from the full
            // ordered list each time. Sides other than HOST and USER get no window.
            Map windows = MapsKt.mapOf(new Pair[]{new Pair("HOST", new ArrayDeque()), new Pair("USER", new ArrayDeque())});
            String reason = null;
            Iterator iterator = this.entries.iterator();

            scan:
            while (iterator.hasNext()) {
                Recognition candidate = (Recognition) iterator.next();
                ArrayList candidateSpans = candidate.spans;
                // A visual entry with no spans passes this whole branch without producing a
                // reason.
                if (candidate.isVisualSource()) {
                    // any span other than handwriting marks a camera share
                    for (Object span : candidateSpans) {
                        if (!Objects.equals(span, "HAND_WRITING")) {
                            reason = "camera";
                            break scan;
                        }
                    }

                    // Every span here is handwriting. The entry counts as "shown" only when phone
                    // speech came at or before it, no more than 180 s earlier; for example, speech
                    // at 10 s and handwriting at 150 s fits, but handwriting at 5 s does not.
                    if (!candidateSpans.isEmpty() && !phoneSpeech.isEmpty()) {
                        for (Object o : phoneSpeech) {
                            long spokenAt = ((Recognition) o).timestampMs;
                            if (spokenAt <= candidate.timestampMs && candidate.timestampMs - spokenAt <= 180000L) {
                                reason = "shown";
                                break scan;
                            }
                        }
                    }
                } else {
                    // Any span on a non-visual entry ends the scan with "value", ahead of the kind
                    // and window checks.
                    if (!candidateSpans.isEmpty()) {
                        reason = "value";
                        break;
                    }

                    // A non-null kind is used as the reason text as it stands, with no prefix.
                    String kind = (String) candidate.kindLazy.getValue();
                    if (kind != null) {
                        reason = kind;
                        break;
                    }

                    ArrayDeque recent = (ArrayDeque) windows.get(candidate.side);
                    // Entries with an empty cleaned text never enter a window, and so never widen
                    // its time span.
                    if (recent != null && candidate.getCleaned().length() != 0) {
                        recent.addLast(candidate);
                        // drop entries more than 90 s older than the newest one
                        while (!recent.isEmpty()) {
                            if (((Recognition) recent.last()).timestampMs - ((Recognition) recent.first()).timestampMs <= 90000L) {
                                break;
                            }
                            recent.removeFirst();
                        }

                        // Sums cleaned-text lengths over the window after trimming. For example,
                        // "98" at 0 s and "76" at 60 s give 4 and return "digits"; if the second
                        // came at 100 s, the first would be trimmed and the sum would be 2.
                        int digits = 0;
                        Iterator recentIterator = recent.iterator();
                        while (recentIterator.hasNext()) {
                            digits += ((Recognition) recentIterator.next()).getCleaned().length();
                        }

                        if (digits >= 4) {
                            reason = "digits";
                            break;
                        }
                    }
                }
            }

            // Heuristics run only when no direct reason was found. Inside the block, each rule
            // returns at its first hit, and the rules are tried in the order written.
            if (reason == null) {
                Set shareLabels = SHARE_LABELS;
                String aiReason = null;

                aiCheck:
                {
                    for (Object o : this.entries) {
                        Recognition item = (Recognition) o;
                        // A HOST entry fires with any span or with a share label passing either
                        // threshold; the USER loop below accepts only spans or the 0.95 threshold.
                        if (Objects.equals(item.side, "HOST") && (!item.spans.isEmpty() || item.hasLabelAtLeast(shareLabels, 0.95F) || item.hasLabelAtLeast(shareLabels, 0.6F))) {
                            aiReason = "HOST_FLAGGED_SHARING";
                            break aiCheck;
                        }
                    }

                    for (Object o : this.entries) {
                        Recognition item = (Recognition) o;
                        if (Objects.equals(item.side, "USER") && (!item.spans.isEmpty() || item.hasLabelAtLeast(shareLabels, 0.95F))) {
                            aiReason = "USER_FLAGGED_SHARING";
                            break aiCheck;
                        }
                    }

                    ArrayList hostDigits = new ArrayList();
                    for (Object o : this.entries) {
                        Recognition item = (Recognition) o;
                        if (Objects.equals(item.side, "HOST") && item.isSpeech() && item.getCleaned().length() > 0) {
                            hostDigits.add(item);
                        }
                    }

                    // For each host digit entry, counts host digit entries from its time up to 90
                    // s later, itself included. For example, "98" at 0 s and "76" at 30 s give
                    // count 2 and digits 4, which fires. A single entry with 7 or more cleaned
                    // characters fires on its own.
                    for (Object o : hostDigits) {
                        Recognition first = (Recognition) o;
                        int count = 0;
                        int digits = 0;
                        for (Object o2 : hostDigits) {
                            Recognition later = (Recognition) o2;
                            if (later.timestampMs >= first.timestampMs && later.timestampMs - first.timestampMs <= 90000L) {
                                count++;
                                digits += later.getCleaned().length();
                            }
                        }

                        if (count >= 2 && digits >= 4 || first.getCleaned().length() >= 7) {
                            aiReason = "HOST_SAID_DIGITS";
                            break aiCheck;
                        }
                    }

                    ArrayList userDigits = new ArrayList();
                    for (Object o : this.entries) {
                        Recognition item = (Recognition) o;
                        if (Objects.equals(item.side, "USER") && item.isSpeech() && item.getCleaned().length() > 0) {
                            userDigits.add(item);
                        }
                    }

                    // A user reply of two or more cleaned characters fires if some HOST speech
                    // came strictly before it, within 15 minutes, with idLazy false and either an
                    // ask label at 0.95 or flagLazy.
                    for (Object o : userDigits) {
                        Recognition reply = (Recognition) o;
                        if (reply.getCleaned().length() >= 2 && !this.entries.isEmpty()) {
                            for (Object o2 : this.entries) {
                                Recognition ask = (Recognition) o2;
                                if (ask.timestampMs < reply.timestampMs && reply.timestampMs - ask.timestampMs <= 900000L && Objects.equals(ask.side, "HOST") && ask.isSpeech()
                                        && !(Boolean) ask.idLazy.getValue()
                                        && (ask.hasLabelAtLeast(ASK_LABELS, 0.95F) || (Boolean) ask.flagLazy.getValue())) {
                                    aiReason = "USER_DIGITS_AFTER_HOST_ASK";
                                    break aiCheck;
                                }
                            }
                        }
                    }

                    // Pairs each host digit entry with user digit entries within 30 s on either
                    // side. With three or more host characters any nearby user entry is enough;
                    // with exactly two, the nearby user entries must total at least six
                    // characters.
                    for (Object o : hostDigits) {
                        Recognition hostItem = (Recognition) o;
                        ArrayList nearby = new ArrayList();
                        for (Object o2 : userDigits) {
                            Recognition userItem = (Recognition) o2;
                            if (Math.abs(userItem.timestampMs - hostItem.timestampMs) <= 30000L) {
                                nearby.add(userItem);
                            }
                        }

                        if (!nearby.isEmpty()) {
                            if (hostItem.getCleaned().length() >= 3) {
                                aiReason = "HOST_READ_BACK";
                                break aiCheck;
                            }

                            if (hostItem.getCleaned().length() >= 2) {
                                int nearbyDigits = 0;
                                for (Object o2 : nearby) {
                                    nearbyDigits += ((Recognition) o2).getCleaned().length();
                                }

                                if (nearbyDigits >= 6) {
                                    aiReason = "HOST_READ_BACK";
                                    break aiCheck;
                                }
                            }
                        }
                    }

                    for (Object o : this.entries) {
                        Recognition item = (Recognition) o;
                        if (Objects.equals(item.side, "HOST") && item.isSpeech() && (Boolean) item.spelledLazy.getValue()) {
                            aiReason = "HOST_SPELLED";
                            break aiCheck;
                        }
                    }

                    ArrayList speechEntries = new ArrayList();
                    for (Object o : this.entries) {
                        if (((Recognition) o).isSpeech()) {
                            speechEntries.add(o);
                        }
                    }

                    // Spelling cues and id cues may sit in different speech entries up to 120 s
                    // apart, on either side. The same entry can supply both, since item is also in
                    // speechEntries.
                    for (Object o : speechEntries) {
                        Recognition item = (Recognition) o;
                        if ((Boolean) item.spellingCueLazy.getValue() && !speechEntries.isEmpty()) {
                            for (Object o2 : speechEntries) {
                                Recognition other = (Recognition) o2;
                                if (Math.abs(other.timestampMs - item.timestampMs) <= 120000L && (Boolean) other.idCueLazy.getValue()) {
                                    aiReason = "SPELLED_ID";
                                    break aiCheck;
                                }
                            }
                        }
                    }

                    for (Object o : speechEntries) {
                        if ((Boolean) ((Recognition) o).receivedLazy.getValue()) {
                            aiReason = "CONTACT_RECEIVED";
                            break aiCheck;
                        }
                    }

                    for (Object o : speechEntries) {
                        Recognition item = (Recognition) o;
                        if (Objects.equals(item.side, "HOST") && (Boolean) item.profileLazy.getValue()) {
                            aiReason = "HOST_NAMED_PROFILE";
                            break aiCheck;
                        }
                    }
                }

                // Heuristic reasons get the "ai:" prefix, which keeps them apart from the direct
                // reasons above.
                if (aiReason != null) {
                    reason = "ai:".concat(aiReason);
                } else {
                    reason = null;
                }

                // The "share:" checks run only after both earlier stages have found nothing.
                if (reason == null) {
                    String shareReason = null;

                    shareCheck:
                    {
                        for (Object o : this.entries) {
                            Recognition item = (Recognition) o;
                            if (item.isVisualSource() && (Boolean) item.longLazy.getValue()) {
                                shareReason = "camera-text";
                                break shareCheck;
                            }
                        }

                        // digits said in pieces by one side, with gaps of at most 40 s
                        for (Object roleItem : ROLES) {
                            String role = (String) roleItem;
                            // Starts far enough in the past that the first matching entry of a
                            // role always resets the run; there is no overflow, because the value
                            // is only half the long range.
                            long prev = -4611686018427387904L;
                            int run = 0;
                            for (Object o : this.entries) {
                                Recognition speech = (Recognition) o;
                                long at = speech.timestampMs;
                                if (Objects.equals(speech.side, role) && speech.isSpeech() && speech.getCleaned().length() != 0) {
                                    // The gap is measured from the previous counted entry of the
                                    // same role. For example, "987" at 0 s, "65" at 30 s and "43"
                                    // at 60 s add up to 7 and give "pieces"; a gap of 41 s would
                                    // restart the count.
                                    if (at - prev > 40000L) {
                                        run = 0;
                                    }

                                    run += speech.getCleaned().length();
                                    if (run >= 7) {
                                        shareReason = "pieces";
                                        break shareCheck;
                                    }

                                    prev = at;
                                }
                            }
                        }
                    }

                    // Both "share:" checks are tried for each call, and the camera-text rule wins
                    // if both would fire.
                    reason = shareReason != null ? "share:".concat(shareReason) : null;
                }
            }

            this.verdict = reason;
            // Clearing happens only on a verdict; since observe returns early from then on, the
            // stored entries are no longer needed.
            if (reason != null) {
                this.entries.clear();
                this.entryIndex.clear();
            }
        }
    }
}
