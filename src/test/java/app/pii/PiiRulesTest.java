/*
 * Unit-level checks of the rules behind PII screening: value extraction from normalized text, the
 * garbage, lone-word, model-skip, ask and number-context line rules, the flags a Detection
 * derives, value masking and per-label model scores. setUp loads the number-word table from the
 * source assets by path.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.evidence.MaskFormatter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Pair;

/** The rules PII screening rests on: value extraction, line rules, verdict flags, masking, scoring. */
@RunWith(RobolectricTestRunner.class)
public class PiiRulesTest {
    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory, which must be the module root for the
        // table to load.
        Lexicon.load(new String(Files.readAllBytes(Paths.get("src/main/assets/pii/number_words.json")), "UTF-8"));
    }

    /**
     * The values are listed in text order as TYPE:value.
     */
    static String values(String text) {
        return ValueExtractor.extract(Lexicon.normalize(text)).toString();
    }

    @Test
    public void extractsWrittenAndSpokenValuesInTextOrder() {
        assertEquals("[PHONE:9876543210]", values("mera number 98765 43210 hai"));
        // The +91 prefix is kept, giving 12 digits.
        assertEquals("[PHONE:919876543210]", values("+91 98765-43210."));
        assertEquals("[PHONE:9876543210]", values("nau aath saat chhe paanch chaar teen do ek shunya"));
        // "double nine" gives two nines, so the line yields 99 followed by 87654321.
        assertEquals("[PHONE:9987654321]", values("double nine 8 7 6 5 4 3 2 1"));
        // Words and digits in Devanagari combine into one four-digit NUMBER, not a PHONE.
        assertEquals("[NUMBER:5678]", values("पाँच ६ ७ आठ"));
        // "at the rate" and "dot" are read as @ and ., so the spoken email is found after the
        // code.
        assertEquals("[NUMBER:12345, EMAIL:ravi.k@gmail.com]", values("code 12345 mail ravi.k at the rate gmail dot com"));
        assertEquals("[UPI:ravi@okaxis]", values("pay to ravi@okaxis please"));
        // one spoken word alone is no number ("number do" asks for it)
        assertEquals("[]", values("number do"));
    }

    @Test
    public void lineRules() {
        assertTrue(PiiRules.isGarbage("[music]"));
        assertTrue(PiiRules.isGarbage("aaaaaa"));
        assertTrue(PiiRules.isGarbage("Thank you for watching!"));
        assertTrue(PiiRules.isGarbage("ok ok ok ok ok ok"));
        // Repeated digits, whether spoken or written, are not taken for garbage, unlike a repeated
        // letter or word.
        assertFalse(PiiRules.isGarbage("nine nine nine nine eight"));
        assertFalse(PiiRules.isGarbage("99999 99999"));
        // The same word counts as lone beside a blank second argument, but not beside kya.
        assertTrue(PiiRules.isLoneWord("number", " "));
        assertFalse(PiiRules.isLoneWord("number", "kya"));
        assertTrue(PiiRules.skipsModel("haan 98765 nau"));
        assertFalse(PiiRules.skipsModel("number do"));
        assertTrue(PiiRules.askPattern.containsMatchIn("apna whatsapp number do na"));
        assertTrue(PiiRules.askPattern.containsMatchIn("can you send your contact"));
        assertFalse(PiiRules.askPattern.containsMatchIn("kal milte hain"));
        assertTrue(PiiRules.shortAskPattern.containsMatchIn("number?"));
        assertFalse(PiiRules.shortAskPattern.containsMatchIn("kya hua"));
        // A five-digit value with likho counts as number context; the same value followed by
        // rupees does not, and neither does a three-digit one.
        assertTrue(PiiRules.hasNumberContext("number likho 98765", ValueExtractor.extract("number likho 98765")));
        assertFalse(PiiRules.hasNumberContext("number 98765 rupees", ValueExtractor.extract("number 98765 rupees")));
        assertFalse(PiiRules.hasNumberContext("number 987", ValueExtractor.extract("number 987")));
    }

    @Test
    public void verdictFlags() {
        List labels = List.of(new Pair("ASK_CONTACT", 0.9f));
        // An ASK_CONTACT label at 0.9 flags the line without making it strong.
        Detection ask = new Detection("USER", "STT", "number do", labels, List.of(), 0.9f, 0f, 192);
        assertTrue(ask.isFlagged());
        assertFalse(ask.isStrong());
        List bare = List.of(new PolicyValue("NUMBER", "98765"));
        // A bare 98765 is not flagged on its own, but it is once the line also says mera number.
        assertFalse(new Detection("USER", "STT", "98765", List.of(), bare, 0f, 0f, 192).isFlagged());
        assertTrue(new Detection("USER", "STT", "mera number 98765", List.of(), bare, 0f, 0f, 192).isFlagged());
        Detection camera = new Detection("USER", "OCR", "98765", List.of(), bare, 0f, 0f, 256);
        // An OCR detection with the same bare value counts as from the camera and as strong.
        assertTrue(camera.fromCamera && camera.isStrong());
        // A PHONE_JOINED value makes a line strong even with no label and the text x.
        assertTrue(new Detection("HOST", "STT", "x", List.of(), List.of(new PolicyValue("PHONE_JOINED", "9876543210")), 0f, 0f, 192).isStrong());
    }

    @Test
    public void masksEveryNumberOfAValue() {
        // Each number inside the value is masked, including the OCR reading in the note.
        assertEquals("98******10 (corrected by speech, OCR read 98******11)",
                MaskFormatter.mask("PHONE_CONFIRMED", "9876543210 (corrected by speech, OCR read 9876543211)"));
        assertEquals("98******10 (3 frames)", MaskFormatter.mask("PHONE_CONFIRMED", "9876543210 (3 frames)"));
        assertEquals("*****", MaskFormatter.mask("NUMBER", "98765"));
        // format keeps the first character of the email's local part and stars the other five.
        assertEquals("r*****@gmail.com", MaskFormatter.format("EMAIL", "ravi.k@gmail.com"));
    }

    @Test
    public void scoresEachLabelWithItsOwnSigmoid() {
        PolicyRule refusal = new PolicyRule(PiiDetectorTest.model(1, 65536, List.of("REFUSE"), "nahi"));
        assertTrue(refusal.score("nahi", "")[0] > 0.9f);
        // a one-label softmax would always give 1
        assertTrue(refusal.score("haan bilkul", "")[0] < 0.1f);
        // the previous line is read as context, under its own buckets
        PolicyRule context = new PolicyRule(PiiDetectorTest.model(1, 65536, List.of("ASK", "SHARE"), "p:number"));
        float[] scores = context.score("do", "number");
        assertEquals(2, scores.length);
        assertTrue(scores[0] > 0.5f && context.score("number", "do")[0] < 0.5f);
    }
}
