/*
 * Runs LorriLioPlugin end to end under Robolectric with a test FlutterEngine: a shadow microphone
 * plays synthesized speech, a startSession call on the plugin channel is expected to produce
 * transcribed turn files under call_turns/<callId>, and onCallEnded is expected to send summary,
 * packaged, upload and signal calls to Dart and leave a zip in call_archive. Background work posts
 * back to the main looper, so waitFor keeps idling it.
 */
package app.lorrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.speech.RecognitionSession;

import flutter.FlutterEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import speechengine.SpokenTones;

@RunWith(RobolectricTestRunner.class)
public class LorriLioPluginTest {
    Application app;
    FlutterEngine engine;
    LorriLioPlugin plugin;

    /**
     * Polls up to 1000 rounds, each idling the main looper then sleeping 20 ms, about 20 s in all;
     * one last idle before the assert lets results posted after the final check land.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    // The microphone hears the given speech once, then quiet.
    static void microphoneSays(String speech) {
        short[] pcm = SpokenTones.synthesize(speech);
        // One-element array so the anonymous reader can advance a shared read position.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Each read takes at least 10 ms, so the speech is fed at a paced rate rather
                    // than all at once.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read reports -1 instead of samples.
                    return -1;
                }
                for (int i = 0; i < size; i++) {
                    // Past the end of the speech the buffer is filled with zeros, and the full
                    // size is always returned.
                    buffer[offset + i] = at[0] < pcm.length ? pcm[at[0]++] : 0;
                }
                return size;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With on-device recognition reported unavailable the turns are expected to go to ML Kit,
        // hence engine mlkit-hi-IN below.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        engine = new FlutterEngine();
        plugin = new LorriLioPlugin(app, engine);
        RecognitionSession.downloadModel("hi-IN");
    }

    @After
    public void tearDown() {
        // Clears the shared microphone source so it does not carry over into another test.
        ShadowAudioRecord.clearSource();
    }

    static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void callTurnsAreRecordedTranscribedAndTheCallEnds() throws Exception {
        // The long run of spaces is expected to become a pause that splits the speech into the
        // turns "call me" and "at nine".
        microphoneSays("call me          at nine");
        engine.deliver(LorriLioPlugin.CHANNEL, "startSession", args("callId", "call-7", "languages", Arrays.asList("hi")));
        File dir = new File(app.getFilesDir(), "call_turns/call-7");
        waitFor(() -> TurnTranscriber.isSttDone(new File(dir, "turn-0001.json")) && TurnTranscriber.isSttDone(new File(dir, "turn-0002.json")));
        JSONObject first = new JSONObject(FilesKt.readText(new File(dir, "turn-0001.json"), Charsets.UTF_8));
        assertEquals("call me", first.getString("text"));
        assertEquals("mlkit-hi-IN", first.getString("engine"));
        assertEquals("deleted after STT", first.getString("turnAudio"));
        assertFalse(new File(dir, "turn-0001.wav").exists());
        assertEquals(Arrays.asList("hi"), Arrays.asList(first.getJSONArray("sttLanguages").getString(0)));
        assertEquals("at nine", new JSONObject(FilesKt.readText(new File(dir, "turn-0002.json"), Charsets.UTF_8)).getString("text"));
        // The first onCallEnded for a call returns true; the repeat at the end returns false.
        assertEquals(Boolean.TRUE, engine.deliver(LorriLioPlugin.CHANNEL, "onCallEnded", args("callId", "call-7")).result());
        waitFor(() -> !engine.callsToDart(LorriLioPlugin.CHANNEL, "callSummary").isEmpty()
                && !engine.callsToDart(LorriLioPlugin.CHANNEL, "packaged").isEmpty()
                && engine.callsToDart(LorriLioPlugin.CHANNEL, "upload").toString().contains("callDone"));
        assertEquals("call_end", engine.callsToDart(LorriLioPlugin.CHANNEL, "signal").get(0).arguments);
        assertEquals("call-7", engine.callsToDart(LorriLioPlugin.CHANNEL, "packaged").get(0).arguments);
        assertTrue(new File(app.getFilesDir(), "call_archive/call-7.zip").isFile());
        List<Object> texts = new ArrayList<>();
        // Collects the text of every item across all upload batches, each argument being a list of
        // maps.
        for (FlutterEngine.DartCall call : engine.callsToDart(LorriLioPlugin.CHANNEL, "upload")) {
            for (Object item : (List<?>) call.arguments) {
                texts.add(((Map<?, ?>) item).get("text"));
            }
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("call me", "at nine")));
        assertEquals(Boolean.FALSE, engine.deliver(LorriLioPlugin.CHANNEL, "onCallEnded", args("callId", "call-7")).result());
    }
}
