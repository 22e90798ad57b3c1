/*
 * The app's audio-turn Flutter plugin, on channel renvevex.com.android/lorrilio. It owns the
 * TurnTranscriber over filesDir and one TurnSession per call, and answers Dart:
 *   "startSession" {callId, languages?}  starts recording the call's turns;
 *   "onCallEnded" {callId}               ends it (PiiTaskRunner 9, then the transcriber's call end
 *                                        and the call summary); replies true, false without a session;
 *   "latestCallStart" {callId}           the earliest start (epoch ms) of the call's untranscribed turns, or null;
 *   "evaluate" {turns, messages, realm}  the chat check: DispatchRunnable kind 2 off the main thread,
 *                                        answered through PiiTaskRunner 11 on mainHandler.
 * Toward Dart it sends "packaged" (an archived call), "upload" (finished turns and calls),
 * "signal" ("call_end") and "callSummary".
 */
package app.lorrilio;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.call.DispatchRunnable;
import app.evidence.CallDirs;
import app.evidence.EvidenceStorage;
import app.metrics.CallMetrics;
import app.metrics.CallSummary;
import app.pii.ChatMessage;
import app.speech.RecognitionSession;
import app.stt.SpeechModelDownloads;
import app.tasks2.PiiTaskRunner;

import common.MlKitRecognizer;

import flutter.FlutterEngine;
import flutter.MethodCall;
import flutter.MethodCallHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handed as this to PiiTaskRunner and DispatchRunnable jobs, so its fields are read from other
 * threads; the fields that change after construction are volatile.
 */
public final class LorriLioPlugin implements MethodCallHandler, SummaryListener {
    public static final String CHANNEL = "renvevex.com.android/lorrilio";

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before attach and after detach; every sender copies it into a local first and skips
     * sending when it is null.
     */
    public volatile b7.r_2 channel;
    public final EvidenceArchiver evidence;
    public final ClipUploader upload;
    public final SpeechModelDownloads downloads = new SpeechModelDownloads();
    public final TurnTranscriber transcriber;
    /**
     * A single thread, so evaluate requests run one at a time in arrival order.
     */
    public final ExecutorService checks = Executors.newSingleThreadExecutor(r -> new Thread(r, "lorrilio-chat"));
    /**
     * The only recording call; startSession replaces it and endSession clears it.
     */
    public volatile TurnSession session;

    public LorriLioPlugin(Context context, FlutterEngine engine) {
        // Uses the application context when there is one, so the long-lived plugin does not keep a
        // shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File filesDir = this.context.getFilesDir();
        this.evidence = new EvidenceArchiver(this, new File(filesDir, "call_archive"));
        this.upload = new ClipUploader(this);
        RecognitionSession.modelDir = new File(filesDir, "mlkit_speech_models");
        // Fallback tag when the package lookup throws; a null versionName becomes the text "null"
        // through String.valueOf.
        String version = "0";
        try {
            version = String.valueOf(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            Log.w("LORRILIO", "[LORRILIO] no version name: " + e.getMessage());
        }
        // Whisper stays off only while the first line of whisper_disabled equals this version tag,
        // so a new app version tries it again.
        WhisperHealth health = new WhisperHealth(new File(filesDir, "whisper_strikes"), new File(filesDir, "whisper_disabled"), version);
        ArrayList<File> modelDirs = new ArrayList<>();
        modelDirs.add(new File(filesDir, "whisper_models"));
        File external = this.context.getExternalFilesDir(null);
        if (external != null) {
            modelDirs.add(new File(external, "whisper_models"));
        }
        // The default engine depends on the API level and becomes WHISPER when whisper is enabled
        // and any model folder holds a ggml-*.bin file. For example, API 30 with whisper enabled
        // and one model in the external folder gives WHISPER, while a disabled whisper keeps
        // MLKIT.
        SttEngine engineChoice = Build.VERSION.SDK_INT >= 33 ? SttEngine.ANDROID : SttEngine.MLKIT;
        for (File dir : modelDirs) {
            // listFiles gives null for a missing or unreadable folder, and the check below treats
            // that like an empty folder.
            File[] models = dir.listFiles(new TurnFileFilter(1));
            if (health.enabled && models != null && models.length > 0) {
                engineChoice = SttEngine.WHISPER;
            }
        }
        this.transcriber = new TurnTranscriber(filesDir, modelDirs, engineChoice, new AndroidSttRecognizer(this.context),
                new MlKitRecognizer(downloads), new WhisperConnection(this.context, health), health,
                upload, upload, new BooleanSupplier(this.context));
        // The channel is opened before the cleanup job and the pending turns below are queued.
        attach(engine);
        // Turns left pending by an earlier run are queued again, after the stale-turn cleanup.
        transcriber.runAsync("startup cleanup", new TranscriberAction(transcriber, 1));
        // A missing call_turns yields null, which the next line replaces with an empty array.
        File[] callDirs = new File(filesDir, "call_turns").listFiles(new TurnFileFilter(4));
        for (File callDir : callDirs == null ? new File[0] : callDirs) {
            for (Object turn : TurnTranscriber.listSortedFiles(callDir)) {
                // Turns already past speech-to-text are skipped, so only untranscribed turns are
                // queued again.
                if (!TurnTranscriber.isSttDone((File) turn)) {
                    transcriber.onTurnReady((File) turn);
                }
            }
        }
    }

    public void attach(FlutterEngine engine) {
        // A new channel for each engine; it is stored only after its handler is set, so senders
        // only pick up a channel that already has one.
        b7.r_2 created = new flutter.MethodChannel(engine, CHANNEL);
        created.setMethodCallHandler(this);
        channel = created;
        upload.active = true;
        upload.flush();
        engine.plugins.add(this::detach);
    }

    // The engine is gone: the channel is released, uploads wait, and the call's recording stops.
    public void detach() {
        // Read once, because the field is volatile and is cleared two lines down.
        b7.r_2 current = channel;
        upload.active = false;
        channel = null;
        if (current != null) {
            // Dropping the handler stops Dart calls on the old channel from reaching this plugin.
            current.setMethodCallHandler(null);
        }
        TurnSession recording = session;
        if (recording != null) {
            // Passing the session's own id makes endSession accept it whatever call Dart last
            // named.
            endSession(recording.id);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        switch (call.method) {
            case "evaluate":
                // The result is handed to the runnable instead of answered here, so the reply
                // comes once the check finishes; the return keeps it out of notImplemented.
                checks.execute(new DispatchRunnable(chatList(call.argument("turns")), chatList(call.argument("messages")),
                        call.argument("realm"), this, result));
                return;
            case "startSession":
                // Replies true at once, while recording goes on in the session's own executors.
                startSession(call.argument("callId"), call.argument("languages"));
                result.success(Boolean.TRUE);
                return;
            case "onCallEnded":
                // false when callId is not the current session's id, including when no session
                // runs.
                result.success(endSession(call.argument("callId")));
                return;
            case "latestCallStart":
                // Passed through as is; null when the call has no untranscribed turns.
                result.success(transcriber.earliestPendingTurnStart(call.argument("callId")));
                return;
            default:
                result.notImplemented();
        }
    }

    // Chat messages as ChatMessage (maps {id, role, text}, an absent field null); other items as given.
    static ArrayList<Object> chatList(Object items) {
        // Anything other than a List gives an empty list. A map item becomes a ChatMessage, with
        // each present value turned to text by toString, so an id of 7 becomes "7".
        ArrayList<Object> list = new ArrayList<>();
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                if (item instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) item;
                    list.add(new ChatMessage(Objects.toString(map.get("id"), null), Objects.toString(map.get("role"), null), Objects.toString(map.get("text"), null)));
                } else {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public void startSession(String callId, List<String> languages) {
        TurnSession previous = session;
        if (previous != null) {
            // The flag is set before endSession, so it is already in place when the old call's end
            // jobs run.
            previous.capture.state.superseded = true;
            endSession(previous.id);
        }
        File dir = new File(new File(context.getFilesDir(), "call_turns"), CallDirs.dirName(callId));
        CallMetrics.Signal signal = new CallMetrics.Signal() {
            @Override
            public void send(String message) {
                // The channel is read when a signal is sent, not when the session starts, so
                // signals go to whichever channel is attached at that moment and are dropped while
                // none is.
                b7.r_2 current = channel;
                if (current != null) {
                    // Posted to the main thread, like every other channel send in this class.
                    mainHandler.post(() -> current.a("signal", message, null));
                }
            }
        };
        // connected records only whether a channel existed at start; a later attach does not
        // update it.
        signal.connected = channel != null;
        // The writer's start time is the session start, from which TurnSession names each evidence
        // segment by epoch milliseconds.
        TurnSession started = new TurnSession(callId, AudioCapture.open(),
                new TurnWriter(dir, callId, System.currentTimeMillis(), languages), new CallMetrics(signal), transcriber,
                new File(EvidenceStorage.callDir(context.getFilesDir(), callId), "audio"));
        // Stored before start, so a call that ends right away already finds it.
        session = started;
        started.start();
        Log.i("LORRILIO", "[LORRILIO] " + callId + ": recording turns into " + dir.getName());
    }

    // Ends the call's session off the main thread; false when the call has none.
    public boolean endSession(String callId) {
        // A second onCallEnded for the same call finds session null and returns false, so the end
        // jobs run once.
        TurnSession ending = session;
        if (ending == null || !ending.id.equals(callId)) {
            return false;
        }
        // Cleared before stop, so a later startSession does not end this session again.
        session = null;
        ending.stop();
        // The end jobs run in order on one new thread: first the drain of the last turns, then the
        // transcriber's call-end job is queued so it follows them, then the metrics summary.
        new Thread(() -> {
            new PiiTaskRunner(9, ending, this).run();
            transcriber.runAsync("call end " + ending.output.dir.getName(), new TranscriberAction(transcriber, ending.output.dir, 2));
            new PiiTaskRunner(-1, ending.metrics, this).run();
        }, "lorrilio-call-end").start();
        return true;
    }

    // A call's turns were archived: tell Dart (PiiTaskRunner 10 sends nothing without a channel).
    public void packaged(String thread) {
        // Posted to the main thread like the other channel sends.
        mainHandler.post(new PiiTaskRunner(10, this, thread));
    }

    @Override
    public void onCallEnded(CallSummary summary) {
        // Logged even when no channel is attached; in that case the summary is not sent.
        Log.i("LORRILIO", "[LORRILIO] " + summary);
        b7.r_2 current = channel;
        if (current != null) {
            // The fields are copied into a map at once, so the later post sends these values.
            Map<String, Object> args = new HashMap<>();
            args.put("frames", summary.frames);
            args.put("bytes", summary.bytes);
            args.put("elapsedMs", summary.elapsedMs);
            mainHandler.post(() -> current.a("callSummary", args, null));
        }
    }
}
