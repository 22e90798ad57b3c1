/*
 * Calls DispatchFunction, built from a kind and invoked with one argument, and checks the value or
 * log line each kind gives. Kinds cover store-corruption fallback, size, pair and byte formatting,
 * model labels, map entries, regex-match trimming, a lookup of call timestamps through the static
 * EvidenceRecorder instance and a chat-number normaliser. Tests that change static state, the
 * recorder instance or the ChatNumberWords table, put it back afterwards so other tests see it
 * unchanged.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Size;

import app.chat.share.EvidenceRecorder;
import app.core.TranscriptLine;
import app.datastore.StoreCorruptedException;
import app.evidence.CallDirs;
import app.models.InstalledModel;
import app.pii.ChatNumberWords;
import app.pii.PiiEntity;
import app.pii.TextSpan;
import app.sessions.SessionConfigs;
import app.text.RegexMatch;
import app.text.TextPattern;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DispatchFunctionTest {
    /**
     * Builds a fresh function per call, so no state carries over between kinds.
     */
    static Object call(int kind, Object arg) {
        return new DispatchFunction(kind).invoke(arg);
    }

    /**
     * Returns the first match only; callers pick text where that match is the one they want.
     */
    static RegexMatch match(String regex, String text) {
        return new TextPattern(regex).findAll(text).get(0);
    }

    @Test
    public void libraryAndFormatterKinds() {
        // A corrupted store yields the shared fallback object itself and logs one line under the
        // sessions tag.
        assertSame(SessionConfigs.fallback, call(0, new StoreCorruptedException("bad", null)));
        assertEquals("CorruptionException in session configs DataStore", ShadowLog.getLogsForTag("FirebaseSessions").get(0).msg);
        assertEquals("1280x720", call(1, new Size(1280, 720)));
        assertEquals("3: \"abc\"", call(2, new Pair("abc", 3)));
        // The two results joined must read 0aff: lowercase hex, with -1 in its unsigned form.
        assertEquals("0aff", (String) call(3, (byte) 10) + call(10, (byte) -1));
        assertEquals("pii-model v5", call(9, new InstalledModel("pii-model", "5", new File("m.bin"))));
        assertSame(kotlin.Unit.INSTANCE, call(11, "report store full"));
        assertEquals("report store full", ShadowLog.getLogsForTag("MODERATION").get(0).msg);
        assertEquals("PHONE", call(12, new TranscriptLine(new PiiEntity("PHONE"))));
        assertEquals(5, call(13, Map.entry("k", 5)));
        assertEquals("k", call(14, Map.entry("k", 5)));
        assertEquals("98765", call(16, match("[0-9]+", "call 98765 now")));
        // 0.456 is rounded to two decimals and prefixed by the pair's first value.
        assertEquals("score:0.46", call(17, new Pair("score", 0.456)));
        assertEquals("as is", call(19, "as is"));
        // Kind 99 strips the leading "-." and trailing "." from "-.98-76." but keeps the inner
        // dash.
        assertEquals("98-76", call(99, match("[-.0-9]+", "x -.98-76. y")));
        // Kind -1 returns the match "--" untouched.
        assertEquals("--", call(-1, match("-+", "a -- b")));
    }

    @Test
    public void callTimestampLookupIsNullWithoutARecorderOrOnAFailure() {
        EvidenceRecorder saved = EvidenceRecorder.instance;
        // With no recorder instance the lookup returns null.
        EvidenceRecorder.instance = null;
        assertNull(call(4, "call-1"));
        EvidenceRecorder recorder = new EvidenceRecorder(RuntimeEnvironment.getApplication().getFilesDir(), Collections::emptyMap, null, new DispatchFunction(22));
        EvidenceRecorder.instance = recorder;
        // A clip keyed by the call's directory name gives back its timestamp, 5000.
        recorder.pendingClips.add(new Pair(CallDirs.dirName("call-1"), 5000L));
        assertEquals(5000L, call(4, "call-1"));
        // An entry that is not a pair makes the same lookup fail, and the failure comes back as
        // null rather than a throw.
        recorder.pendingClips.add("not a clip");
        assertNull(call(4, "call-1"));
        EvidenceRecorder.instance = saved;
    }

    @Test
    public void chatNormaliserAndEntitySpans() {
        // Keeps a copy of the shared table and restores it in the finally block, since the test
        // swaps in a small table.
        Map<String, Object> table = Map.copyOf(ChatNumberWords.words);
        ChatNumberWords.words.clear();
        ChatNumberWords.words.putAll(Map.of("nine", "9", "eight", "8", "double", 2));
        try {
            // Text is lowercased and double spaces collapse; nine and eight map to digits, 7.6
            // splits into 7 6, "double 5" becomes 55, and "double trouble" stays since no digit
            // follows.
            assertEquals("call 9 8 7 6 55 double trouble", call(18, "Call  nine eight 7.6 double 5 double trouble"));
        } finally {
            ChatNumberWords.words.clear();
            ChatNumberWords.words.putAll(table);
        }
        TextSpan span = (TextSpan) call(20, match("\\(\\S+\\)", "see him: (Bob)!"));
        assertEquals("Bob", span.text);
        // The match "(Bob)" spans 9 to 14; the span keeps only the inner text, 10 to 13 exclusive.
        assertEquals(10, span.range.start);
        assertEquals(13, span.range.endExclusive);
        // A match made only of punctuation gives no span.
        assertNull(call(20, match("[?!]+", "what?!")));
    }
}
