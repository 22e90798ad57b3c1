/*
 * Tests TurnTranscriber, which takes a turn's JSON sidecar and WAV, picks an engine and language,
 * writes the text back with status STT_DONE and deletes the audio, or leaves the turn pending when
 * the engine fails. Engines are the Android recognizer, ML Kit and a whisper service reached
 * through WhisperConnection, whose crashes WhisperHealth counts in files. Each test writes
 * fixtures with turn, runs transcription on the transcriber's executor or a worker thread while
 * idling the main looper, then reads the JSON back.
 */
package app.lorrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.speech.RecognitionSession;
import app.stt.SpeechModelDownloads;

import common.MlKitRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import renvevex.com.android.lorrilio.WhisperService;
import speechengine.SpokenTones;

@RunWith(RobolectricTestRunner.class)
public class TurnTranscriberTest {
    Application app;
    File root;
    WhisperHealth health;
    WhisperConnection whisper;
    ClipUploader handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = app.getFilesDir();
        // Set before any downloadModel call so models live under the test files directory.
        RecognitionSession.modelDir = new File(root, "models");
        // The strike count and the disabled marker live in these two files, tied to version 1.0.
        health = new WhisperHealth(new File(root, "strikes"), new File(root, "disabled"), "1.0");
        whisper = new WhisperConnection(app, health);
    }

    TurnTranscriber transcriber(SttEngine engine) {
        // A new ClipUploader per transcriber; its queue is what the first test counts to see
        // finished turns handed on.
        handler = new ClipUploader(null);
        return new TurnTranscriber(root, new ArrayList<>(Arrays.asList(new File(root, "whisper_models"))), engine,
                new AndroidSttRecognizer(app), new MlKitRecognizer(new SpeechModelDownloads()), whisper, health,
                handler, handler, new BooleanSupplier(app));
    }

    /**
     * Writes a WAV of synthesized speech plus a JSON sidecar that may be broken on purpose, and
     * returns the sidecar, which is what the transcriber is given.
     */
    static File turn(File dir, String name, String speech, String json) throws Exception {
        dir.mkdirs();
        FilesKt.writeBytes(new File(dir, name + ".wav"), TurnWriter.wav(SpokenTones.synthesize(speech)));
        File file = new File(dir, name + ".json");
        FilesKt.writeText(file, json, Charsets.UTF_8);
        return file;
    }

    static JSONObject read(File file) throws Exception {
        return new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
    }

    static void drain(TurnTranscriber tt) throws Exception {
        // shutdown lets already submitted turns finish, and the wait of up to 20 s makes the
        // asserts see their results.
        tt.executor.shutdown();
        assertTrue(tt.executor.awaitTermination(20, TimeUnit.SECONDS));
    }

    @Test
    public void turnsAreTranscribedInTheirLanguagesAndMistakesLeftPending() throws Exception {
        RecognitionSession.downloadModel("hi-IN");
        RecognitionSession.downloadModel("en-US");
        TurnTranscriber tt = transcriber(SttEngine.MLKIT);
        File dir = new File(root, "call_turns/c1");
        // The language entry " HI " is expected to be trimmed and lower-cased to hi.
        File hindi = turn(dir, "t1", "\u0928\u092e\u0938", "{\"file\":\"t1.wav\",\"sessionStartEpochMs\":1000,\"startMs\":5,\"speechMs\":300,\"sttLanguages\":[\" HI \"],\"status\":\"PENDING\"}");
        File plain = turn(dir, "t2", "ok bye", "{\"file\":\"t2.wav\",\"sessionStartEpochMs\":1000,\"startMs\":9,\"speechMs\":600,\"sttLanguages\":[\"ta\"],\"status\":\"PENDING\"}");
        // Truncated JSON, expected to fail and be logged by file name.
        File broken = turn(dir, "t3", "x", "{\"file\":");
        // Already done, so its text and WAV must stay as they are.
        File done = turn(dir, "t4", "y", "{\"file\":\"t4.wav\",\"status\":\"STT_DONE\",\"text\":\"kept\"}");
        // Never passed to onTurnReady, yet expected to be gone afterwards because its sttDoneAt is
        // far in the past.
        File doneLongAgo = turn(dir, "t0", "z", "{\"file\":\"t0.wav\",\"status\":\"STT_DONE\",\"sttDoneAt\":1}");
        for (File f : Arrays.asList(hindi, plain, broken, done)) {
            tt.onTurnReady(f);
        }
        drain(tt);
        JSONObject h = read(hindi);
        assertEquals("mlkit-hi-IN", h.getString("engine"));
        assertEquals("\u0928\u092e\u0938", h.getString("textOriginal"));
        // textOriginal keeps what the recognizer returned, and text is expected to be a changed
        // form of it.
        assertNotEquals(h.getString("textOriginal"), h.getString("text"));
        assertEquals("STT_DONE", h.getString("status"));
        assertFalse(new File(dir, "t1.wav").exists());
        // ta has no model: hi-IN is the first default with one.
        assertEquals("mlkit-hi-IN", read(plain).getString("engine"));
        assertEquals("ok bye", read(plain).getString("text"));
        // Text that needs no change gets no textOriginal.
        assertFalse(read(plain).has("textOriginal"));
        assertEquals("kept", read(done).getString("text"));
        assertTrue(new File(dir, "t4.wav").exists());
        assertFalse(doneLongAgo.exists());
        assertTrue(ShadowLog.getLogsForTag("LORRILIO").stream().anyMatch(l -> l.msg.equals("[STT] turn t3.json failed")));
        // Nothing is left pending, and only the two turns transcribed here reached the handler's
        // queue.
        assertEquals(0, tt.pendingTurns.size());
        assertEquals(2, handler.queue.size());
    }

    @Test
    public void staleCallDirectoriesGoAndPendingStartsAreFound() throws Exception {
        TurnTranscriber tt = transcriber(SttEngine.MLKIT);
        // A call directory the cleanup is expected to treat as stale, unlike cur.
        File old = new File(root, "call_turns/00000010_old");
        turn(old, "t1", "a", "{\"file\":\"t1.wav\",\"status\":\"PENDING\"}");
        File now = new File(root, "call_turns/cur");
        long start = System.currentTimeMillis();
        // A pending start is sessionStartEpochMs plus startMs, so these two give start + 900 and
        // start + 400, and the earliest is start + 400.
        tt.registerTurn(turn(now, "t1", "a", "{\"file\":\"t1.wav\",\"sessionStartEpochMs\":" + start + ",\"startMs\":900}"));
        tt.registerTurn(turn(now, "t2", "b", "{\"file\":\"t2.wav\",\"sessionStartEpochMs\":" + start + ",\"startMs\":400}"));
        tt.registerTurn(new File(old, "t1.json"));
        // Cleanup removes the stale directory, so its registered turn no longer yields a pending
        // start.
        tt.cleanupStaleTurns();
        assertFalse(old.exists());
        assertTrue(now.exists());
        assertEquals(Long.valueOf(start + 400), tt.earliestPendingTurnStart("cur"));
        assertNull(tt.earliestPendingTurnStart("00000010_old"));
    }

    @Test
    public void whisperAnswersFromItsServiceAndTwoCrashesSwitchItOff() throws Exception {
        File models = new File(root, "whisper_models");
        models.mkdirs();
        // Placeholder model bytes; the engine name tiny is expected to come from the file name
        // ggml-tiny.bin.
        FilesKt.writeBytes(new File(models, "ggml-tiny.bin"), "lmggmodel".getBytes());
        WhisperService service = Robolectric.buildService(WhisperService.class).create().get();
        // Binding to WhisperService in this process hands back the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WhisperService.class),
                new ComponentName(app, WhisperService.class), service.onBind(null));
        TurnTranscriber tt = transcriber(SttEngine.WHISPER);
        File dir = new File(root, "call_turns/w");
        File t1 = turn(dir, "t1", "\u0915\u092e", "{\"file\":\"t1.wav\",\"sttLanguages\":[\"en\"]}");
        // transcribe blocks until the service answers and replies need the main looper idled, so
        // it runs on a worker while this thread idles the looper.
        Thread worker = new Thread(() -> tt.transcribe(t1));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        JSONObject done = read(t1);
        assertEquals("whisper-tiny", done.getString("engine"));
        // The recorded language is hi though the turn asked for en, so whisper's own detected
        // language is kept.
        assertEquals("hi", done.getJSONObject("stt").getJSONObject("tiny").getString("lang"));
        // A worker that dies before answering: strike 1 leaves the turn pending, strike 2 disables whisper.
        HandlerThread dying = new HandlerThread("dying");
        dying.start();
        // A Messenger whose handler, on another thread, reports the service lost instead of
        // replying, as a worker that dies mid-request would.
        whisper.service = new Messenger(new Handler(dying.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whisper.serviceLost();
            }
        });
        File t2 = turn(dir, "t2", "ab", "{\"file\":\"t2.wav\"}");
        tt.transcribe(t2);
        // One strike is written to the strike file and the turn is not marked done.
        assertEquals("1", FilesKt.readText(health.strikeFile, Charsets.UTF_8));
        assertFalse(TurnTranscriber.isSttDone(t2));
        whisper.service = new Messenger(new Handler(dying.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whisper.serviceLost();
            }
        });
        // The second crash disables whisper.
        tt.transcribe(t2);
        assertFalse(health.enabled);
        // The disabled marker starts with the version, then the failing step, model file and turn
        // audio.
        assertTrue(FilesKt.readText(health.disabledFile, Charsets.UTF_8).startsWith("1.0\ntranscribe ggml-tiny.bin t2.wav"));
        // A new WhisperHealth reads the marker: the same version stays disabled, another version
        // starts enabled again.
        assertFalse(new WhisperHealth(health.strikeFile, health.disabledFile, "1.0").enabled);
        assertTrue(new WhisperHealth(health.strikeFile, health.disabledFile, "1.1").enabled);
    }

    // Plays the on-device recognizer while the turn is transcribed: en-IN installed, then the given results.
    static void transcribeWithAndroid(TurnTranscriber tt, File turn, Bundle results) throws InterruptedException {
        // Only recognizers created after this point are answered.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        SpeechRecognizer supportAsked = null;
        Thread worker = new Thread(() -> tt.transcribe(turn));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // The first new recognizer is treated as the support query and told en-IN is
            // installed; a later one that has received a recognizer intent gets the results.
            if (latest != null && latest != before && supportAsked == null) {
                supportAsked = latest;
                shadowOf(latest).triggerSupportResult(new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(Arrays.asList("en-IN")).build());
            } else if (latest != null && latest != supportAsked && latest != before && shadowOf(latest).getLastRecognizerIntent() != null) {
                shadowOf(latest).triggerOnResults(results);
            }
            // Joining 20 ms at a time keeps the looper idled until the worker finishes.
            worker.join(20);
        }
    }

    @Test
    public void androidRecognizerAnswersAnInstalledLocaleElseMlKitTakesOver() throws Exception {
        // On-device recognition is available, and an ML Kit model for en-IN is there for the
        // fallback.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        RecognitionSession.downloadModel("en-IN");
        TurnTranscriber tt = transcriber(SttEngine.ANDROID);
        File dir = new File(root, "call_turns/a");
        File t1 = turn(dir, "t1", "hello", "{\"file\":\"t1.wav\",\"speechMs\":2000}");
        Bundle results = new Bundle();
        // The padding is expected to be trimmed off in text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(" hello there ")));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.75f});
        transcribeWithAndroid(tt, t1, results);
        JSONObject done = read(t1);
        assertEquals("android-en-IN", done.getString("engine"));
        assertEquals("hello there", done.getString("text"));
        assertEquals(0.75, done.getJSONObject("stt").getJSONObject("android-en-IN").getDouble("confidence"), 1e-6);
        // The per-engine stt entry keeps the confidence score and a trace naming the callback that
        // answered.
        assertEquals("results", done.getJSONObject("stt").getJSONObject("android-en-IN").getString("trace"));
        // An empty answer to a turn with speech goes on to ML Kit, which hears the audio.
        File t2 = turn(dir, "t2", "hi", "{\"file\":\"t2.wav\",\"speechMs\":2000}");
        transcribeWithAndroid(tt, t2, new Bundle());
        assertEquals("mlkit-en-IN", read(t2).getString("engine"));
        assertEquals("hi", read(t2).getString("text"));
        assertFalse(read(t2).getJSONObject("stt").has("android-en-IN"));
        Intent asked = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // The recognizer was asked for en-IN and told the audio is 16000 Hz.
        assertEquals("en-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(16000, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
    }

    @Test
    public void languagesAreTheTurnsThenHindiAndEnglish() throws Exception {
        // Entries are trimmed, lower-cased and blanks dropped, then hi and en are appended when
        // absent: [" HI ", "ta", ""] gives hi, ta, en.
        assertEquals(Arrays.asList("hi", "ta", "en"), TurnTranscriber.parseLanguages(new JSONObject("{\"sttLanguages\":[\"  HI \",\"ta\",\"\"]}")));
        // A plain string in place of an array still ends with the defaults hi, en.
        assertEquals(Arrays.asList("hi", "en"), TurnTranscriber.parseLanguages(new JSONObject("{\"sttLanguages\":\"hi\"}")));
        // en expands to en-IN then en-US, hi to hi-IN, and the repeated en adds nothing.
        assertEquals(Arrays.asList("en-IN", "en-US", "hi-IN"), transcriber(SttEngine.MLKIT).expandLanguages(Arrays.asList("en", "hi", "en")));
    }
}
