/*
 * Feeds SharingDetector lines through observe (time in milliseconds, side, source, text, a flag,
 * label and score pairs, tags) and checks its verdict field. The verdict helper runs each scenario
 * on a fresh detector, while the first test calls observe directly to watch the verdict settle and
 * then stay.
 */
package app.chat.share;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kotlin.Pair;

public class SharingDetectorTest {
    /**
     * Raw empty list used for both the pair list and the tag list when a row leaves them out.
     */
    private static final List NONE = Collections.emptyList();

    /** Rows of {seconds, side, source, text[, segments[, spans]]}; returns the verdict. */
    private static String verdict(Object[]... rows) {
        SharingDetector detector = new SharingDetector();
        for (Object[] r : rows) {
            // Row seconds become milliseconds; rows with fewer than six columns get NONE for the
            // missing lists; the flag is always false.
            detector.observe(((Number) r[0]).longValue() * 1000, (String) r[1], (String) r[2], (String) r[3], false,
                    r.length > 4 ? (List) r[4] : NONE, r.length > 5 ? (List) r[5] : NONE);
        }
        return detector.verdict;
    }

    @Test
    public void conversationSettlesOnceOnTheReplyToAHostAsk() {
        SharingDetector d = new SharingDetector();
        // A host line labelled ASK_CONTACT at 0.7 opens an ask that later user lines are judged
        // against.
        d.observe(0, "HOST", "STT", "apna whatsapp number batao", false, List.of(new Pair("ASK_CONTACT", 0.7f)), NONE);
        d.observe(5000, "USER", "STT", "", false, NONE, NONE); // an empty line is ignored
        d.observe(9000, "USER", "STT", "aaj mausam accha hai", false, NONE, NONE);
        // Ordinary user talk after the ask leaves the verdict unset.
        assertNull(d.verdict);
        d.observe(12000, "USER", "STT", "nau aath", false, NONE, NONE);
        assertEquals("ai:USER_DIGITS_AFTER_HOST_ASK", d.verdict);
        // A PHONE tag arriving after the verdict is set does not replace it, and the detector is
        // expected to have emptied its entries by then.
        d.observe(13000, "USER", "OCR_LATIN", "x", false, NONE, List.of("PHONE"));
        assertEquals("ai:USER_DIGITS_AFTER_HOST_ASK", d.verdict);
        assertTrue(d.entries.isEmpty());
    }

    @Test
    public void directChecksInTheirOrder() {
        // A QR source with a UPI tag gives camera ahead of the tag rule that would otherwise give
        // value.
        assertEquals("camera", verdict(new Object[]{0, "USER", "QR", "upi://pay", NONE, List.of("UPI")}));
        assertEquals("value", verdict(new Object[]{0, "USER", "STT", "abc@gmail.com", NONE, List.of("EMAIL")}));
        // Without tags the text alone decides, here by email, handle and phone shapes.
        assertEquals("email", verdict(new Object[]{0, "USER", "STT", "abc.d@gmail.com"}));
        assertEquals("upi", verdict(new Object[]{0, "USER", "STT", "riya12@okaxis"}));
        assertEquals("phone", verdict(new Object[]{0, "USER", "STT", "+91 98765 43210"}));
        assertEquals("phone", verdict(new Object[]{0, "USER", "STT", "nau aath saat chhe paanch char teen two one zero"}));
        // Two digit fragments 60 s apart join into digits, while at 100 s apart they stay
        // separate, so the joining window lies between those gaps.
        assertEquals("digits", verdict(new Object[]{0, "USER", "STT", "98"}, new Object[]{60, "USER", "STT", "double seven"}));
        assertNull(verdict(new Object[]{0, "USER", "STT", "98"}, new Object[]{100, "USER", "STT", "76"}));
        // talk with a number word in it is not a dictation; "ek minute" is not a one
        assertNull(verdict(new Object[]{0, "USER", "STT", "sat baje char log"}, new Object[]{1, "USER", "STT", "ek minute"}));
    }

    @Test
    public void handwritingCountsOnlyAfterPhoneTalk() {
        Object[] speech = {10, "HOST", "STT", "mera whatsapp number"};
        // The handwriting at 150 s comes 140 s after the host's phone talk at 10 s, inside the
        // window.
        assertEquals("shown", verdict(speech, new Object[]{150, "USER", "OCR_LATIN", "x", NONE, List.of("HAND_WRITING")}));
        // too early or too late for "shown": the handwriting is then only a flagged user entry
        assertEquals("ai:USER_FLAGGED_SHARING", verdict(speech, new Object[]{5, "USER", "OCR_LATIN", "x", NONE, List.of("HAND_WRITING")}));
        // At 191 s the gap is 181 s, past the window; in the case before, at 5 s, it came ahead of
        // the talk.
        assertEquals("ai:USER_FLAGGED_SHARING", verdict(speech, new Object[]{191, "USER", "OCR_LATIN", "x", NONE, List.of("HAND_WRITING")}));
    }

    @Test
    public void heuristicRules() {
        assertEquals("ai:HOST_FLAGGED_SHARING", verdict(new Object[]{0, "HOST", "STT", "haan", List.of(new Pair("SHARE_CONTACT", 0.6f))}));
        // The same label from the user alone gives no verdict.
        assertNull(verdict(new Object[]{0, "USER", "STT", "haan", List.of(new Pair("SHARE_CONTACT", 0.9f))}));
        // an age question is no ask for contact, even with a confident label
        assertNull(verdict(new Object[]{0, "HOST", "STT", "kitni hai tumhari umar", List.of(new Pair("ASK_CONTACT", 0.97f))},
                new Object[]{10, "USER", "STT", "25"}));
        assertNull(verdict(new Object[]{0, "HOST", "STT", "number nahi de sakti?"}, new Object[]{10, "USER", "STT", "98"}));
        assertEquals("ai:HOST_READ_BACK", verdict(new Object[]{0, "HOST", "STT", "987"}, new Object[]{20, "USER", "STT", "98"}));
        assertEquals("ai:HOST_SPELLED", verdict(new Object[]{0, "HOST", "STT", "r i y a"}));
        assertEquals("ai:SPELLED_ID", verdict(new Object[]{0, "USER", "STT", "meri insta id hai"},
                new Object[]{5, "USER", "STT", "riya under score"}));
        assertEquals("ai:CONTACT_RECEIVED", verdict(new Object[]{0, "USER", "STT", "maine whatsapp pe bhej diya"}));
        assertNull(verdict(new Object[]{0, "USER", "STT", "number note karo?"}));
        assertEquals("ai:HOST_NAMED_PROFILE", verdict(new Object[]{0, "HOST", "STT", "mera youtube channel ka naam hai riya vlogs"}));
    }

    @Test
    public void shareRules() {
        assertEquals("share:camera-text", verdict(new Object[]{0, "USER", "OCR_LATIN", "9876 543 21"}));
        // single digits 40 s apart never make 4 in a 90 s window, but 7 in an unbroken run
        Object[][] slow = new Object[7][];
        // Times run 0, 40, ... 200 and then 241: a 90 s window holds at most three of them, and
        // the 41 s last gap cuts the run at six.
        for (int i = 0; i < 7; i++) slow[i] = new Object[]{i * 40 + (i == 6 ? 1 : 0), "USER", "STT", "nine"};
        assertNull(verdict(slow));
        // With the last at 240 every gap is 40 s, so all seven form one run.
        slow[6][0] = 240;
        assertEquals("share:pieces", verdict(slow));
    }
}
