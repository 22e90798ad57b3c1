/*
 * Sends "evaluate" calls to the LorriLio plugin channel with earlier turns, {id, role, text}
 * messages and realm "user", waits for the reply and checks the per-message results. The tests
 * cover masking of split and joined numbers, blocking of a value sent with a model intent, and
 * null replies on missing tables or bad input. setUp reloads the static tables and clears the
 * static speech model, so tearDown resets the static PiiDetector settings.
 */
package app.pii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.chat.share.NonLatinTransliterator;
import app.lorrilio.LorriLioPlugin;

import flutter.FlutterEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChatCheckTest {
    FlutterEngine engine;

    static String asset(String name) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, Object> message(String id, String role, String text) {
        return Map.of("id", id, "role", role, "text", text);
    }

    /**
     * Waits for at most 500 rounds of 10 ms, idling the main looper each time, and asserts that
     * the reply finished, so a stalled check fails here rather than being read.
     */
    Object check(List<Object> turns, List<Object> messages) throws Exception {
        FlutterEngine.Reply reply = engine.deliver(LorriLioPlugin.CHANNEL, "evaluate", Map.of("turns", turns, "messages", messages, "realm", "user"));
        for (int i = 0; i < 500 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.done);
        return reply.result();
    }

    @Before
    public void setUp() throws Exception {
        // the app's own table load must not race the tables set here
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("pii-load".equals(thread.getName())) thread.join(5000);
        }
        Lexicon.load(asset("pii/number_words.json"));
        ChatNumberWords.load(asset("pii/chat_number_words.json"));
        ChatNumberWords.transliterate = NonLatinTransliterator.INSTANCE::toLatin;
        PiiDetector.sttModel = null;
        engine = new FlutterEngine();
        new LorriLioPlugin(RuntimeEnvironment.getApplication(), engine);
    }

    @After
    public void tearDown() {
        PiiDetector.sttModel = null;
        PiiDetector.debuggable = false;
    }

    @Test
    public void checksEachMessageAndMasksSplitNumbers() throws Exception {
        PiiDetector.debuggable = true;
        List<Object> messages = List.of(message("m1", "user", "hi there"),
                message("m2", "user", "my number is nine eight seven six five double four three two one"),
                message("m3", "host", "mail me at ravi.kumar@gmail.com"),
                message("m4", "user", "find me on insta @ravi_k99."),
                message("m5", "user", "98765"),
                // without a role a message is the realm's
                Map.of("id", "m6", "text", "43-210"));
        List<Map<String, Object>> results = (List<Map<String, Object>>) ((Map<String, Object>) check(List.of("hello ji"), messages)).get("results");
        assertEquals(6, results.size());
        assertEquals(false, results.get(0).get("flagged"));
        assertNull(results.get(0).get("masked"));
        // The spoken digits, with double four, read as 9876544321; the masked value keeps the
        // first two and last two digits and stars the six between them.
        assertEquals("[{type=PHONE, value=98******21}]", results.get(1).get("values").toString());
        // The expected text is the normalized line, with spoken words turned into digits and
        // "double four" into 44, and with every digit then starred.
        assertEquals("my number is 9 8 7 6 5 44 3 2 1".replaceAll("[0-9]", "*"), results.get(1).get("masked"));
        // The local part has ten characters: the first is kept and the other nine are starred,
        // while the domain is left whole.
        assertEquals("[{type=EMAIL, value=r*********@gmail.com}]", results.get(2).get("values").toString());
        // The eight-character handle after @ keeps its first character plus seven stars, and the
        // trailing period stays.
        assertEquals("find me on insta @r*******.", results.get(3).get("masked"));
        assertEquals(false, results.get(4).get("flagged"));
        assertEquals("m6", results.get(5).get("id"));
        // m6 is joined with m5 into 9876543210, masked as 98******10, and the reply also gives
        // m5's text, masked in full, under maskedEarlier.
        assertEquals("[{type=PHONE_JOINED, value=98******10}]", results.get(5).get("values").toString());
        assertEquals(Map.of("m5", "*****"), results.get(5).get("maskedEarlier"));
        assertEquals(4, ShadowLog.getLogsForTag("PII-CHAT").size());
    }

    @Test
    public void blocksAValueSentWithAnIntentOfTheModel() throws Exception {
        PiiDetector.sttModel = new PolicyRule(modelFiringOn("whatsapp"));
        List<Map<String, Object>> results = (List<Map<String, Object>>) ((Map<String, Object>) check(List.of(),
                List.of(message("a", "user", "add me on whatsapp 9876543210"), message("b", "user", "whatsapp is better"),
                        message("c", "user", "9876543210 is my number")))).get("results");
        // Message a has both the intent word and a phone number, so it is blocked. b has the
        // intent but no value, and c has the value but no intent, so neither is blocked, though b
        // still reports the intent label.
        assertEquals("MOVE_OTHER_APP", results.get(0).get("block"));
        assertEquals(null, results.get(1).get("block"));
        assertEquals("MOVE_OTHER_APP", ((Map<?, ?>) ((List<?>) results.get(1).get("intents")).get(0)).get("label"));
        assertEquals(null, results.get(2).get("block"));
    }

    @Test
    public void repliesNullWithoutTablesOrOnAFailedCheck() throws Exception {
        // With the chat number-word table empty, the check replies null; the table is reloaded
        // before the next case.
        ChatNumberWords.words.clear();
        assertNull(check(List.of(), List.of(message("a", "user", "9876543210"))));
        ChatNumberWords.load(asset("pii/chat_number_words.json"));
        // a message that is not a {id, role, text} map cannot be checked
        assertNull(check(List.of(), List.of("9876543210")));
        assertTrue(ShadowLog.getLogsForTag("PII").stream().anyMatch(log -> log.msg.equals("[PII][chat] check failed")));
        assertEquals(List.of(), ((Map<?, ?>) check(List.of(), List.of())).get("results"));
    }

    /** A one-label model whose score passes the threshold only for lines with the word. */
    static byte[] modelFiringOn(String word) {
        byte[] label = "MOVE_OTHER_APP".getBytes(StandardCharsets.UTF_8);
        // 28 header bytes, a 2-byte length with 14 label bytes, 65 536 four-byte floats, 65 536
        // bytes and four closing floats give 327 740 bytes, all zero-filled.
        ByteBuffer buffer = ByteBuffer.allocate(28 + 2 + label.length + 4 * 65536 + 65536 + 16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("PIIM".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(65536).putInt(1).putInt(1).putInt(1).putFloat(1f);
        buffer.putShort((short) label.length).put(label);
        int start = buffer.position();
        // Absolute puts leave the position where it is, so only the word's bucket is set in the
        // float table, and the position calls below skip over the zero-filled rest.
        buffer.putFloat(start + 4 * PolicyRule.bucket(word), 1f);
        buffer.position(start + 4 * 65536);
        // Writes 100 into the word's bucket of the byte table, at the table start plus the bucket
        // index.
        buffer.put(buffer.position() + PolicyRule.bucket(word), (byte) 100);
        buffer.position(buffer.position() + 65536);
        buffer.putFloat(1f).putFloat(0f).putFloat(1f).putFloat(-3f);
        return buffer.array();
    }
}
