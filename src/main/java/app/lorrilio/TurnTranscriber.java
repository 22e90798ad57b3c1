/*
 * Turns recorded call audio into text and manages the turn files on disk. onTurnReady records a
 * turn in pendingTurns and queues work on a single-thread executor, so low-storage cleanup and
 * transcriptions run one at a time in submission order. transcribe then picks an engine by its
 * ordinal: the Android recognizer (falling back to ML Kit), ML Kit alone, or whisper models run in
 * a separate service process. Every successful path ends in saveTranscript, which marks the turn
 * JSON STT_DONE, deletes its audio, notifies turnTextHandler, drops the turn from pendingTurns and
 * prunes older transcribed turn files. cleanupStaleTurns also removes pendingTurns entries, and
 * earliestPendingTurnStart reads that map to find the earliest untranscribed turn of a call.
 */
package app.lorrilio;

import common.MlKitRecognizer;
import common.StringConcat;

import app.chat.share.EvidenceRecorder;
import app.lorrilio.EvidenceSettings;
import app.chat.share.NonLatinTransliterator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import results.SttOutcome;

import app.sort.SortComparators;

import app.evidence.AtomicFileWriter;
import app.evidence.CallDirs;

import strings.LogFormat;

import app.tasks2.PiiTaskRunner;

import app.call.NamedThreadFactory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renvevex.com.android.lorrilio.WhisperService;

/**
 * All fields are set once in the constructor. The state shared between the executor thread and
 * other callers is pendingTurns, a ConcurrentHashMap, together with the turn files under rootDir.
 */
public final class TurnTranscriber {
    public final File rootDir;
    public final ArrayList modelDirs;        // directories searched for ggml whisper models
    public final SttEngine engine;
    public final AndroidSttRecognizer androidRecognizer;
    public final MlKitRecognizer mlKitRecognizer;
    public final WhisperConnection whisperClient;
    public final WhisperHealth whisperHealth;
    public final ClipUploader turnTextHandler;
    public final ClipUploader callDoneHandler;
    /**
     * Yields the free byte count as a Number. The constructor builds it from rootDir rather than
     * taking it as a parameter, and onTurnReady and cleanupStaleTurns compare it against
     * 500000000.
     */
    public final Function0 freeSpaceProbe;
    /**
     * Read before every whisper model run to choose 2 or 4 threads, and in onCallEnded to decide
     * whether the whisper worker is released.
     */
    public final BooleanSupplier lowPowerCheck;
    /**
     * A single worker thread, so queued cleanup and transcription tasks never overlap and run in
     * the order they were submitted. A task the executor rejects is dropped by runAsync.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));

    // Turns still waiting for their text, keyed by the turn JSON path:
    // (call directory name, turn start epoch ms).
    public final ConcurrentHashMap pendingTurns = new ConcurrentHashMap();

    /**
     * Stores the collaborators as given. freeSpaceProbe is the only field derived here, from
     * rootDir.
     */
    public TurnTranscriber(File rootDir, ArrayList modelDirs, SttEngine engine, AndroidSttRecognizer androidRecognizer,
            MlKitRecognizer mlKitRecognizer, WhisperConnection whisperClient, WhisperHealth whisperHealth,
            ClipUploader turnTextHandler, ClipUploader callDoneHandler, BooleanSupplier lowPowerCheck) {
        this.rootDir = rootDir;
        this.modelDirs = modelDirs;
        this.engine = engine;
        this.androidRecognizer = androidRecognizer;
        this.mlKitRecognizer = mlKitRecognizer;
        this.whisperClient = whisperClient;
        this.whisperHealth = whisperHealth;
        this.turnTextHandler = turnTextHandler;
        this.callDoneHandler = callDoneHandler;
        this.freeSpaceProbe = new FreeSpaceFunction(rootDir, 0);
        this.lowPowerCheck = lowPowerCheck;
    }

    // Cheap status peek: has this turn JSON already been transcribed ("STT_DONE")?
    public static boolean isSttDone(File turnJson) {
        Object statusResult;
        try {
            statusResult = Intrinsics.areEqual(new JSONObject(FilesKt.readText(turnJson, Charsets.UTF_8)).optString("status"), "STT_DONE");
        } catch (Throwable t) {
            statusResult = ResultKt.createFailure(t);
        }
        // Any failure to read or parse the file, including a missing file or invalid JSON, gives
        // false, so callers treat such a turn as still waiting for text.
        Boolean done = Boolean.FALSE;
        return (Boolean) (statusResult instanceof Result.Failure ? done : statusResult);
    }

    // The turn's "sttLanguages" (trimmed, lower-case) followed by "hi" and "en", without empty or repeated entries.
    public static List parseLanguages(JSONObject root) {
        JSONArray list = root.optJSONArray("sttLanguages");
        Object langsResult = null;
        // A missing or non-array sttLanguages leaves langsResult null. That becomes an empty list,
        // so only the defaults remain.
        if (list != null) {
            int size = list.length();
            IntRange idxs = RangesKt.until(0, size);
            ArrayList lstL = new ArrayList(CollectionsKt.collectionSizeOrDefault(idxs, 10));
            for (Integer idx : idxs) {
                int index = idx.intValue();
                String optString = list.optString(index);
                String it = StringsKt.trim(optString).toString();
                String langTag = it.toLowerCase(Locale.ROOT);
                lstL.add(langTag);
            }
            langsResult = lstL;
        }
        // Example: ["  HI ", "ta", ""] becomes ["hi", "ta", "", "hi", "en"] here. Empty entries
        // are then dropped and repeats removed, giving ["hi", "ta", "en"].
        List withDefaults = CollectionsKt.plus((Collection) (langsResult == null ? EmptyList.INSTANCE : langsResult), (Iterable) CollectionsKt.listOf("hi", "en"));
        ArrayList nonEmpty = new ArrayList();
        for (Object lang : withDefaults) {
            if (((String) lang).length() > 0) {
                nonEmpty.add(lang);
            }
        }
        // distinct keeps the first occurrence, so the turn's own languages stay ahead of the
        // defaults.
        return CollectionsKt.distinct(nonEmpty);
    }

    public static List listSortedFiles(File dir) {
        // A null listing, as for a missing directory or an I/O error, becomes an empty array, so
        // the result is an empty list instead of a failure.
        File[] files = dir.listFiles(new TurnFileFilter(0));
        SortComparators comparator = new SortComparators(3);
        return ArraysKt.sortedWith(files == null ? new File[0] : files, comparator);
    }

    // Passes the call directory's name to callDoneHandler; a failing handler is only logged.
    public final void notifyCallDone(File callFile) {
        try {
            ClipUploader clipUploader = callDoneHandler;
            String callName = callFile.getName();
            // The handler receives only the directory's name, not its path.
            clipUploader.onCallDone(callName);
        }
        catch (Throwable t) {
            Log.e("LORRILIO", "[STT] call-done handler failed", t);
        }
    }

    // Registers the turn, starts the low-storage cleanup when less than 500 MB is free,
    // then queues the turn's transcription.
    public final void onTurnReady(File turnJson) {
        // Registration happens on the caller's thread before anything is queued, so
        // earliestPendingTurnStart counts the turn immediately.
        registerTurn(turnJson);
        if (((Number) freeSpaceProbe.invoke()).longValue() < 500000000L) {
            // Because this is queued before the turn's own task on the single-thread executor, the
            // cleanup runs first and may delete old queued turns before this one is transcribed.
            runAsync("low storage", new TranscriberAction(this, 1));
        }
        runAsync("turn " + turnJson.getName(), new TurnAction(this, turnJson, 0));
    }

    // The call has ended: with no turn left awaiting STT it is signalled via callDoneHandler.
    void onCallEnded(File callDir) {
        // An empty or unlistable call directory counts as having nothing pending, so the call-done
        // signal is still sent.
        List files = listSortedFiles(callDir);
        boolean hasPending = false;
        for (Object o : files) {
            if (!isSttDone((File) o)) {
                hasPending = true;
                break;
            }
        }
        if (!hasPending) {
            notifyCallDone(callDir);
        }
        // A device that is not low-power releases the whisper worker once the call has ended.
        if (!((Boolean) lowPowerCheck.invoke()) && whisperClient != null) {
            // A failing send is swallowed here, so disconnect below still runs.
            try {
                Messenger service = whisperClient.service;
                if (service != null) {
                    service.send(Message.obtain(null, 2));
                }
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            whisperClient.disconnect();
        }
    }

    // Writes the finished transcript into the turn JSON, deletes the turn's audio file, hands the
    // turn to turnTextHandler and removes old transcribed turn files of the call.
    public final void saveTranscript(File turnJson, JSONObject turn, String usedEngine, String heardText) throws IOException, JSONException {
        turn.put("engine", usedEngine);
        NonLatinTransliterator nonLatinTransliterator = NonLatinTransliterator.instance;
        // The text is transliterated before it is stored in "text". When that changes it, the
        // recognizer's output is kept as textOriginal. An unchanged result removes any
        // textOriginal left from an earlier write.
        String textToWrite = NonLatinTransliterator.transliterateNonLatin(heardText);
        turn.put("text", textToWrite);
        if (!Intrinsics.areEqual(textToWrite, heardText)) {
            turn.put("textOriginal", heardText);
        } else {
            turn.remove("textOriginal");
        }
        turn.put("status", "STT_DONE");
        turn.put("sttDoneAt", System.currentTimeMillis());
        String json = turn.toString(2);
        Charset charset = Charsets.UTF_8;
        byte[] bytes = json.getBytes(charset);
        // STT_DONE is written before the audio is deleted. A failure between the two steps
        // therefore leaves a finished turn that still has audio, not a pending turn without any.
        AtomicFileWriter.write(turnJson, bytes);

        File file = new File(turnJson.getParentFile(), turn.optString("file"));
        // Only a successful delete is recorded, at the cost of a second atomic write. A missing or
        // undeletable audio file leaves the first write as the final state.
        if (file.isFile() && file.delete()) {
            turn.put("turnAudio", "deleted after STT");
            String json2 = turn.toString(2);
            byte[] bytes2 = json2.getBytes(charset);
            AtomicFileWriter.write(turnJson, bytes2);
        }
        try {
            // A failing handler is only logged, so pendingTurns is still cleaned and older files
            // are still pruned.
            turnTextHandler.onTurnText(turn);
        } catch (Throwable t) {
            Log.e("LORRILIO", "[STT] turn text handler failed", t);
        }
        pendingTurns.remove(turnJson.getPath());

        // Delete the turn files transcribed over 2 minutes ago; when the evidence recorder has a
        // timestamp for this call, only those of turns that started over 15 s before it.
        File callDir = turnJson.getParentFile();
        Object callStartResult;
        try {
            EvidenceRecorder evidenceRecorder = EvidenceRecorder.instance;
            if (evidenceRecorder != null) {
                String callDirName = callDir.getName();
                callStartResult = evidenceRecorder.latestTimestamp(callDirName);
            } else {
                callStartResult = null;
            }
        } catch (Throwable t) {
            callStartResult = ResultKt.createFailure(t);
        }
        // A throwing recorder is treated like a missing one: there is no window, and only the
        // 2-minute age rule applies.
        Long userCallStart = (Long) (callStartResult instanceof Result.Failure ? null : callStartResult);
        Long windowStart;
        if (userCallStart != null) {
            // Example: a latest timestamp of 100000 gives windowStart 85000. A turn starting at
            // 80000 may be deleted; one starting at 90000 is kept.
            windowStart = userCallStart - 15000L;
        } else {
            windowStart = null;
        }
        Regex pattern = TurnDirNames.dirNamePattern;
        long now = System.currentTimeMillis();
        TurnFileFilter delHandler = new TurnFileFilter(3);
        File[] listFiles = callDir.listFiles(delHandler);
        // A null listing is treated as no files, so nothing is pruned.
        File[] tJsons = listFiles == null ? new File[0] : listFiles;

        ArrayList toDelete = new ArrayList();
        for (File turnFile : tJsons) {
            Object jResult;
            try {
                String text = FilesKt.readText(turnFile, Charsets.UTF_8);
                jResult = new JSONObject(text);
            } catch (Throwable t2) {
                jResult = ResultKt.createFailure(t2);
            }
            if (jResult instanceof Result.Failure) {
                jResult = null;
            }
            JSONObject oldTurn = (JSONObject) jResult;
            if (oldTurn != null && Intrinsics.areEqual(oldTurn.optString("status"), "STT_DONE")) {
                // A turn without sttDoneAt defaults to Long.MAX_VALUE and is never old enough. The
                // turn just saved has sttDoneAt equal to about now, so it is never deleted in the
                // same call.
                long doneAt = oldTurn.optLong("sttDoneAt", Long.MAX_VALUE);
                if (doneAt < now - 120000L) {
                    if (windowStart != null) {
                        long sessionStart = oldTurn.optLong("sessionStartEpochMs");
                        long startMs = oldTurn.optLong("startMs");
                        // turnStart is the turn's start epoch, session start plus startMs. A missing
                        // field counts as 0, which pushes the value below any realistic window.
                        long turnStart = sessionStart + startMs;
                        if (turnStart < windowStart) {
                            toDelete.add(turnFile);
                        }
                    } else {
                        toDelete.add(turnFile);
                    }
                }
            }
        }
        for (Object obj2 : toDelete) {
            File fileToDelete = (File) obj2;
            // Delete results are ignored. Only files that parse as JSON with status STT_DONE reach
            // this list, and pendingTurns is not changed here.
            fileToDelete.delete();
        }
    }

    public final void registerTurn(File turnJson) {
        try {
            JSONObject turn = new JSONObject(FilesKt.readText(turnJson, Charsets.UTF_8));
            // Example: sessionStartEpochMs 1000000 and startMs 2500 store Pair(call directory
            // name, 1002500). Missing fields count as 0.
            long turnStart = turn.optLong("sessionStartEpochMs") + turn.optLong("startMs");
            ConcurrentHashMap concurrentHashMap = pendingTurns;
            String path = turnJson.getPath();
            File parent = turnJson.getParentFile();
            String name = parent.getName();
            Long turnEpoch = turnStart;
            // The key is the JSON path, so registering the same turn again replaces its earlier
            // entry instead of adding a second one.
            concurrentHashMap.put(path, new Pair(name, turnEpoch));
        } catch (Throwable th) {
            // An unreadable turn is not tracked.
        }
    }

    // The turn's languages expanded by MlKitRecognizer, without repeats.
    public final List expandLanguages(List turnLangs) {
        ArrayList expanded = new ArrayList();
        for (Object lang : turnLangs) {
            // Each language may expand to several codes. The result keeps first-seen order with
            // repeats removed.
            CollectionsKt.addAll(expanded, (Iterable) MlKitRecognizer.expandLanguage((String) lang));
        }
        return CollectionsKt.distinct(expanded);
    }

    public final void runAsync(String what, Function0 function0) {
        try {
            // The label what travels with the task. The task body runs later on the executor's
            // single thread, not on the caller's.
            this.executor.execute(new PiiTaskRunner(13, function0, what));
        } catch (RejectedExecutionException e) {
            // The executor no longer accepts tasks; this one is dropped.
        }
    }

    // 1) Deletes the turn folders of calls that started over 24 h ago.
    // 2) Below 500 MB of free space, keeps untranscribed turns up to 20 MB of audio in
    //    SortComparators(4) order and deletes the rest.
    public final void cleanupStaleTurns() {
        File callTurnsDir = new File(rootDir, "call_turns");

        // 1) Stale turn directories.
        Regex pattern = TurnDirNames.dirNamePattern;
        long now = System.currentTimeMillis();
        TurnFileFilter filter = new TurnFileFilter(6);
        File[] listFiles = callTurnsDir.listFiles(filter);
        // A missing call_turns directory or failed listing gives an empty array, so step 1 does
        // nothing.
        File[] turnDirs = listFiles == null ? new File[0] : listFiles;

        ArrayList<File> stale = new ArrayList<>();
        for (File turnDir : turnDirs) {
            Regex dirNamePattern = TurnDirNames.dirNamePattern;
            String name = turnDir.getName();
            Long dirStartMs;
            if (dirNamePattern.matches(name)) {
                // The directory name starts with the call start in hex seconds.
                String hexSeconds = name.substring(0, 8);
                CharsKt.checkRadix(16);
                // Example: a name starting with 0000003c gives 60 seconds, so dirStartMs is 60000.
                dirStartMs = Long.parseLong(hexSeconds, 16) * 1000;
            } else {
                // Otherwise the session start recorded in the turn JSONs, else the folder's mtime.
                TurnFileFilter jsonFilter = new TurnFileFilter(7);
                File[] listFiles2 = turnDir.listFiles(jsonFilter);
                if (listFiles2 == null) {
                    listFiles2 = new File[0];
                }
                ArrayList<Long> startTimes = new ArrayList<>();
                for (File f2 : listFiles2) {
                    Object startResult;
                    try {
                        String text = FilesKt.readText(f2, Charsets.UTF_8);
                        // Unreadable files and missing or non-positive session starts are skipped.
                        // The smallest remaining value is taken as the directory's start.
                        startResult = new JSONObject(text).optLong("sessionStartEpochMs");
                    } catch (Throwable t) {
                        startResult = ResultKt.createFailure(t);
                    }
                    if (startResult instanceof Result.Failure) {
                        startResult = null;
                    }
                    Long startMs = (Long) startResult;
                    if (startMs == null || startMs.longValue() <= 0L) {
                        startMs = null;
                    }
                    if (startMs != null) {
                        startTimes.add(startMs);
                    }
                }
                Long sessionStart = CollectionsKt.minOrNull(startTimes);
                if (sessionStart == null) {
                    long mtime = turnDir.lastModified();
                    // A zero mtime leaves dirStartMs null, and a directory with no usable start is
                    // never deleted.
                    sessionStart = mtime > 0L ? Long.valueOf(mtime) : null;
                }
                dirStartMs = sessionStart;
            }
            // Only a directory whose recursive delete fully succeeded is counted as stale. One
            // that failed part-way is still present and is examined again on the next cleanup.
            if (dirStartMs != null && now - dirStartMs > 86400000L && FilesKt.deleteRecursively(turnDir)) {
                stale.add(turnDir);
            }
        }
        ArrayList<String> staleNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stale, 10));
        for (File file : stale) {
            staleNames.add(file.getName());
        }
        for (String dirName : staleNames) {
            // Removes the pendingTurns entries that CallEntryFilter selects for this directory
            // name, then logs each deleted folder.
            pendingTurns.entrySet().removeIf((new CallEntryFilter(dirName, 0))::test);
            Log.w("LORRILIO", "[STT] " + dirName + ": turns deleted, the call started over 24 h ago (the server would refuse its evidence)");
        }

        // 2) Low storage.
        long freeBytes = ((Number) freeSpaceProbe.invoke()).longValue();
        long maxQueuedBytes = 20000000L;
        if (freeBytes < 500000000L) {
            Regex pattern3 = TurnDirNames.dirNamePattern;
            TurnFileFilter a = new TurnFileFilter(4);
            File[] listFiles3 = callTurnsDir.listFiles(a);
            File[] callDirs = listFiles3 == null ? new File[0] : listFiles3;

            ArrayList backlog = new ArrayList();
            for (File callDir : callDirs) {
                TurnFileFilter b = new TurnFileFilter(5);
                File[] listFiles4 = callDir.listFiles(b);
                if (listFiles4 == null) {
                    listFiles4 = new File[0];
                }
                File[] tJsons = listFiles4;

                ArrayList inner = new ArrayList();
                for (File f3 : tJsons) {
                    Object j3Result;
                    try {
                        String text2 = FilesKt.readText(f3, Charsets.UTF_8);
                        j3Result = new JSONObject(text2);
                    } catch (Throwable t3) {
                        j3Result = ResultKt.createFailure(t3);
                    }
                    if (j3Result instanceof Result.Failure) {
                        j3Result = null;
                    }
                    JSONObject turn = (JSONObject) j3Result;
                    Triple candidate = null;
                    if (turn != null && !Intrinsics.areEqual(turn.optString("status"), "STT_DONE")) {
                        long sessionStartMs = turn.optLong("sessionStartEpochMs");
                        long turnStartMs = turn.optLong("startMs");
                        Long turnStartEpoch = turnStartMs + sessionStartMs;
                        File wav = new File(callDir, turn.optString("file"));
                        // Each candidate is a Triple of (turn start epoch, JSON file, audio file).
                        // Transcribed and unreadable JSONs are never candidates.
                        candidate = new Triple(turnStartEpoch, f3, wav);
                    }
                    if (candidate != null) {
                        inner.add(candidate);
                    }
                }
                CollectionsKt.addAll(backlog, (Iterable) inner);
            }
            SortComparators comparator = new SortComparators(4);
            Iterable rBacklog = CollectionsKt.sortedWith(backlog, comparator);
            ArrayList deletedTxt = new ArrayList();
            long retainedBytes = 0L;
            Iterator it = rBacklog.iterator();
            while (it.hasNext()) {
                Triple candidate = (Triple) it.next();
                File txt = (File) candidate.getSecond();
                File wav2 = (File) candidate.getThird();
                long wavLen = wav2.isFile() ? wav2.length() : 0L;
                long queued = wavLen + retainedBytes;
                // The running total grows only for kept turns, so a large clip that does not fit
                // is deleted while smaller later ones may still fit. Example with a 20000000
                // limit: 12 MB is kept (12), 10 MB is deleted (22 > 20), 5 MB is kept (17). A
                // missing audio file counts as 0 bytes and is always kept.
                if (queued <= maxQueuedBytes) {
                    retainedBytes = queued;
                } else {
                    // Both the audio and its JSON are removed, so no turn remains queued without
                    // its audio. Delete results are not checked.
                    wav2.delete();
                    txt.delete();
                    deletedTxt.add(txt.getPath());
                }
            }
            if (!deletedTxt.isEmpty()) {
                for (Object obj : deletedTxt) {
                    // pendingTurns is keyed by the JSON path, the same string as txt.getPath()
                    // here.
                    pendingTurns.remove((String) obj);
                }
                Log.w("LORRILIO", "[STT] only " + (freeBytes / 1000000) + " MB free: " + deletedTxt.size() + " oldest turn(s) still waiting for text deleted");
                return;
            }
        }

    }

    // Transcribes one turn JSON with the configured engine; a missing or already transcribed
    // turn is only dropped from pendingTurns.
    public final void transcribe(File jsonFile) {
        try {
            // This check comes first so that a turn queued twice, or deleted by cleanup while it
            // waited, is not transcribed again.
            if (!jsonFile.exists() || isSttDone(jsonFile)) {
                pendingTurns.remove(jsonFile.getPath());
                return;
            }
            // Ordinal 0 runs the Android recognizer, 1 ML Kit only, and 2 whisper; any other
            // ordinal throws.
            int ordinal = engine.ordinal();
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                    // Whisper engine: each model in turn is run in the whisper service process
                    // unless the turn already holds its result.
                    JSONObject turn = new JSONObject(FilesKt.readText(jsonFile, Charsets.UTF_8));
                    WhisperConnection whisperConnection = whisperClient;
                    Pair resultPair = null;
                    // With no whisper client, or with whisper disabled, resultPair stays null and
                    // the turn is left pending. This branch never falls back to ML Kit.
                    if (whisperConnection != null && whisperHealth.enabled) {
                        WhisperConnection whisperClient2 = whisperConnection;
                        ArrayList sources = modelDirs;
                        ArrayList flat = new ArrayList();
                        for (Object item : sources) {
                            TurnFileFilter f2 = new TurnFileFilter(1);
                            File[] listFiles = ((File) item).listFiles(f2);
                            File[] m = listFiles == null ? new File[0] : listFiles;
                            CollectionsKt.addAll(flat, (Iterable) ArraysKt.toList(m));
                        }
                        // Distinct by name, first source wins.
                        HashSet hashSet = new HashSet();
                        Collection groups = new ArrayList();
                        for (Object element : flat) {
                            File file = (File) element;
                            if (hashSet.add(file.getName())) {
                                groups.add(element);
                            }
                        }
                        SortComparators comparator = new SortComparators(1);
                        List sorted = CollectionsKt.sortedWith(groups, comparator);
                        // When no model file is found, nothing runs and the turn stays pending.
                        if (!sorted.isEmpty()) {
                            File wav = new File(jsonFile.getParentFile(), turn.getString("file"));
                            // Example: a 160044-byte file gives 160000 data bytes, 80000 samples
                            // and audioMs 5000. A file shorter than 44 bytes is clamped to 0
                            // samples.
                            long bytes = wav.length() - 44;
                            int rawSamples = (int) (bytes / 2);
                            int samples = rawSamples < 0 ? 0 : rawSamples;
                            long audioMs = samples / 16L;
                            List languages = parseLanguages(turn);
                            String languagesArg = CollectionsKt.joinToString(languages, ",", "", "", -1, "...", null);
                            // Context size and token budget scale with the clip's sample count.
                            int workAudioCtx = Math.min(1500, ((int) Math.ceil(((double) samples) / (double) 320)) + 64);
                            int workMaxTokens = Math.max(16, ((int) Math.ceil((((double) samples) / 16000.0d) * 15.0d)));
                            for (Object model : (List) sorted) {
                                File model2 = (File) model;
                                String modelName = model2.getName();
                                // Example: ggml-small.bin gives the tag small, which keys this
                                // model's entry in the turn's stt object and its engine name
                                // whisper-small.
                                String modelTag = StringsKt.removeSuffix(StringsKt.removePrefix(modelName, "ggml-"), ".bin");
                                JSONObject stt = turn.optJSONObject("stt");
                                if (stt == null) {
                                    stt = new JSONObject();
                                    turn.put("stt", stt);
                                }
                                // A result already stored under this tag is reused without running
                                // the model again. resultPair is overwritten by each later model,
                                // so the last model in sorted order that has text decides what is
                                // saved.
                                JSONObject cached = stt.optJSONObject(modelTag);
                                if (cached != null) {
                                    resultPair = new Pair("whisper-".concat(modelTag), cached.optString("text"));
                                    continue;
                                }
                                if (!whisperHealth.enabled) {
                                    // Whisper was switched off while this turn was running.
                                    break;
                                }
                                // Low-power phones use 2 threads, others 4.
                                int threads = !((Boolean) lowPowerCheck.invoke()) ? 4 : 2;
                                long wStart = SystemClock.elapsedRealtime();
                                // The timeout is 30 ms per audio millisecond plus one minute: 5000
                                // ms of audio gives 210000 ms.
                                long timeoutMs = (30 * audioMs) + 60000;
                                SttOutcome sttOutcome;
                                Messenger messenger = whisperClient2.service;
                                if (messenger == null) {
                                    // With no service yet, an unbound client binds first. A client
                                    // already bound only waits again for the connection.
                                    if (!whisperClient2.bound) {
                                        boolean bound;
                                        try {
                                            bound = whisperClient2.context.bindService(new Intent(whisperClient2.context, WhisperService.class), whisperClient2.connection, 1);
                                        } catch (Throwable t4) {
                                            StringConcat.logConcat("[STT][whisper] bind failed: ", t4.getMessage(), "LORRILIO");
                                            bound = false;
                                        }
                                        whisperClient2.bound = bound;
                                        if (!whisperClient2.bound) {
                                            messenger = null;
                                        } else {
                                            // The wait is at most 10 s. If it ends without a
                                            // connection, service is still null and the model is
                                            // reported as unavailable.
                                            whisperClient2.connected.await(10000L, TimeUnit.MILLISECONDS);
                                            messenger = whisperClient2.service;
                                        }
                                    } else {
                                        whisperClient2.connected.await(10000L, TimeUnit.MILLISECONDS);
                                        messenger = whisperClient2.service;
                                    }
                                }
                                if (messenger == null) {
                                    sttOutcome = new SttOutcome(1, null, "whisper service not available");
                                } else {
                                    // Each request gets a fresh id. The latch and reference stored
                                    // under it in pending are what the wait below observes; a send
                                    // failure or timeout removes the entry here.
                                    int reqId = whisperClient2.nextRequestId.incrementAndGet();
                                    CountDownLatch latchingResult = new CountDownLatch(1);
                                    AtomicReference atomicReference = new AtomicReference();
                                    whisperClient2.pending.put(reqId, new Pair(latchingResult, atomicReference));
                                    Bundle request = new Bundle();
                                    request.putString("model", model2.getAbsolutePath());
                                    request.putString("wav", wav.getAbsolutePath());
                                    request.putString("languages", languagesArg);
                                    request.putInt("threads", threads);
                                    request.putInt("audioCtx", workAudioCtx);
                                    request.putInt("maxTokens", workMaxTokens);
                                    Throwable sendError = null;
                                    try {
                                        Message message = Message.obtain(null, 1);
                                        message.arg1 = reqId;
                                        message.setData(request);
                                        // replyTo carries the client's replyMessenger, through
                                        // which the answer for arg1 comes back.
                                        message.replyTo = whisperClient2.replyMessenger;
                                        messenger.send(message);
                                    } catch (Throwable th2) {
                                        sendError = th2;
                                    }
                                    if (sendError != null) {
                                        whisperClient2.pending.remove(Integer.valueOf(reqId));
                                        String sendFailure = StringConcat.concat("send failed: ", sendError.getMessage());
                                        sttOutcome = new SttOutcome(1, null, sendFailure);
                                    } else if (!latchingResult.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                                        whisperClient2.pending.remove(Integer.valueOf(reqId));
                                        Log.e("LORRILIO", "[STT][whisper] no answer in " + (timeoutMs / 1000) + "s — stopping the whisper process");
                                        // Kill the app's ":stt" process, then drop the connection.
                                        Context context = whisperClient2.context;
                                        Object systemService = context.getSystemService("activity");
                                        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                                        if (activityManager != null) {
                                            List processes = activityManager.getRunningAppProcesses();
                                            if (processes != null) {
                                                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = null;
                                                Iterator it2 = processes.iterator();
                                                while (it2.hasNext()) {
                                                    ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) it2.next();
                                                    // The process is found by the name made of the
                                                    // package name plus :stt. When the activity service
                                                    // or process list is unavailable, only the
                                                    // disconnect happens.
                                                    if (Intrinsics.areEqual(process.processName, context.getPackageName() + ":stt")) {
                                                        runningAppProcessInfo = process;
                                                        break;
                                                    }
                                                }
                                                if (runningAppProcessInfo != null) {
                                                    android.os.Process.killProcess(runningAppProcessInfo.pid);
                                                }
                                            }
                                        }
                                        whisperClient2.disconnect();
                                        sttOutcome = new SttOutcome(1, null, "timeout");
                                    } else {
                                        Bundle reply = (Bundle) atomicReference.get();
                                        if (reply == null) {
                                            // No reply: the whisper process died. Two strikes switch whisper off.
                                            WhisperHealth health = whisperClient2.health;
                                            String crashedRequest = "transcribe " + model2.getName() + " " + wav.getName();
                                            synchronized (health) {
                                                Object storedStrikes;
                                                try {
                                                    // The strike count persists in strikeFile, and an
                                                    // unreadable or missing file counts as 0. Example:
                                                    // with no file, this crash is strike 1 and is
                                                    // written; the next crash reads 1, makes strike 2,
                                                    // and disables whisper.
                                                    storedStrikes = Integer.parseInt(StringsKt.trim(FilesKt.readText(health.strikeFile, Charsets.UTF_8)).toString());
                                                } catch (Throwable t5) {
                                                    storedStrikes = ResultKt.createFailure(t5);
                                                }
                                                Integer noStrikes = 0;
                                                if (storedStrikes instanceof Result.Failure) {
                                                    storedStrikes = noStrikes;
                                                }
                                                int strike = ((Number) storedStrikes).intValue() + 1;
                                                Log.e("LORRILIO", "[STT][whisper] whisper process crashed during: " + crashedRequest + " (strike " + strike + " of 2); the call is not affected");
                                                if (strike >= 2) {
                                                    try {
                                                        // disabledFile records versionTag and the failing
                                                        // request. Write errors are swallowed, so whisper is
                                                        // switched off in memory even when the file cannot
                                                        // be written.
                                                        FilesKt.writeText(health.disabledFile, health.versionTag + "\n" + crashedRequest + "\n", Charsets.UTF_8);
                                                    } catch (Throwable th) {
                                                        ResultKt.createFailure(th);
                                                    }
                                                    health.strikeFile.delete();
                                                    // The check before each model reads this flag, so
                                                    // the remaining models of this turn are skipped.
                                                    health.enabled = false;
                                                    Log.e("LORRILIO", "[STT][whisper] switched OFF on this phone until the app is updated");
                                                } else {
                                                    try {
                                                        FilesKt.writeText(health.strikeFile, String.valueOf(strike), Charsets.UTF_8);
                                                    } catch (Throwable writeError) {
                                                        ResultKt.createFailure(writeError);
                                                    }
                                                }
                                            }
                                            sttOutcome = new SttOutcome(1, null, "whisper process died");
                                        } else {
                                            WhisperHealth health2 = whisperClient2.health;
                                            synchronized (health2) {
                                                // Any answered request clears the strikes, so only
                                                // two crashes with no answered request in between
                                                // switch whisper off.
                                                if (health2.strikeFile.exists()) {
                                                    health2.strikeFile.delete();
                                                }
                                            }
                                            String errorMsg = reply.getString("error");
                                            String raw;
                                            // An error reply yields null text and is handled below
                                            // as a failed model. A reply without raw counts as
                                            // empty text.
                                            if (errorMsg == null) {
                                                raw = reply.getString("raw");
                                                if (raw == null) {
                                                    raw = "";
                                                }
                                            } else {
                                                raw = null;
                                            }
                                            reply.getLong("loadMs");
                                            reply.getString("systemInfo");
                                            sttOutcome = new SttOutcome(1, raw, errorMsg);
                                        }
                                    }
                                }
                                long elapsedMs = SystemClock.elapsedRealtime() - wStart;
                                String replyText = sttOutcome.text;
                                if (replyText == null) {
                                    // A failed model keeps any earlier model's result in
                                    // resultPair and moves on to the next model.
                                    Log.w("LORRILIO", LogFormat.join("[STT][", modelTag, "] turn failed: ", sttOutcome.error, " (left pending)"));
                                    continue;
                                }
                                // First line: "<lang>|<scores>", the rest: the text.
                                String body = StringsKt.substringAfter(replyText, '\n', "");
                                String text = StringsKt.trim(body).toString();
                                String header = StringsKt.substringBefore(replyText, '\n', "?");
                                String lang = StringsKt.substringBefore(header, '|', header);
                                String langScores = StringsKt.substringAfter(header, '|', "");
                                // ok is false only when the whole reply string was empty.
                                stt.put(modelTag, new JSONObject().put("text", text).put("lang", lang).put("langScores", langScores).put("tookMs", elapsedMs).put("threads", threads).put("audioCtx", workAudioCtx).put("maxTokens", workMaxTokens).put("ok", replyText.length() > 0));
                                resultPair = new Pair("whisper-".concat(modelTag), text);
                                String json = turn.toString(2);
                                byte[] bytes2 = json.getBytes(Charsets.UTF_8);
                                // The JSON is written after every model, so finished results
                                // survive a later timeout or crash and are reused as cached on the
                                // next attempt.
                                AtomicFileWriter.write(jsonFile, bytes2);
                            }
                        }
                    }
                    if (resultPair != null) {
                        // Only a turn with at least one model result is saved; otherwise it stays
                        // pending on disk and in pendingTurns.
                        saveTranscript(jsonFile, turn, (String) resultPair.getFirst(), (String) resultPair.getSecond());
                    }
                    return;
                } else {
                    transcribeWithMlKit(jsonFile);
                    return;
                }
            } else {
                // Android recognizer; whatever it cannot settle goes on to ML Kit.
                AndroidSttRecognizer androidSttRecognizer = androidRecognizer;
                JSONObject turn2 = new JSONObject(FilesKt.readText(jsonFile, Charsets.UTF_8));
                List validLangs = parseLanguages(turn2);
                ArrayList locales = new ArrayList(CollectionsKt.collectionSizeOrDefault(validLangs, 10));
                for (Object item : validLangs) {
                    // Example: hi and en become hi-IN and en-IN. When chooseLocale returns null,
                    // ML Kit takes over below.
                    locales.add((String) item + "-IN");
                }
                String lang = androidSttRecognizer.chooseLocale(locales);
                if (lang != null) {
                    File wav2 = new File(jsonFile.getParentFile(), turn2.getString("file"));
                    byte[] pcm = FilesKt.readBytes(wav2);
                    // 160044 bytes give (160000 / 32) = 5000 ms, and the timeout is 5000 × 3 +
                    // 8000 = 23000 ms. The recognizer gets only the bytes after the first 44.
                    long audioMs2 = (pcm.length - 44) / 32L;
                    long wStart2 = SystemClock.elapsedRealtime();
                    byte[] samples = ArraysKt.copyOfRange(pcm, 44, pcm.length);
                    long timeoutMs2 = (audioMs2 * 3) + 8000;
                    RecognitionResult result = androidSttRecognizer.recognize(samples, lang, timeoutMs2);
                    String rawText = result.text;
                    String failure = result.error;
                    long elapsedMs2 = SystemClock.elapsedRealtime() - wStart2;
                    long speechMsEstimate = turn2.optLong("speechMs");
                    // Blank text counts as a failure only when the turn reports at least 1000 ms
                    // of speech; ML Kit is then tried without a log line. Blank text with less
                    // speech is saved as an empty transcript.
                    boolean emptyResultWithSpeech = (rawText == null || StringsKt.isBlank(rawText)) && speechMsEstimate >= 1000L;
                    if (failure != null || emptyResultWithSpeech) {
                        if (failure != null) {
                            Log.w("LORRILIO", LogFormat.join("[STT][android-", lang, "] turn failed: ", failure, " → ML Kit"));
                        }
                    } else {
                        String heardText = rawText == null ? "" : rawText;
                        String text2 = StringsKt.trim(heardText).toString();
                        String engineKey = "android-".concat(lang);
                        JSONObject stt2 = turn2.optJSONObject("stt");
                        if (stt2 == null) {
                            stt2 = new JSONObject();
                            turn2.put("stt", stt2);
                        }
                        // The trimmed text, confidence, duration and trace are kept under
                        // android-<locale> in the stt object before saveTranscript finalises the
                        // turn.
                        stt2.put(engineKey, new JSONObject().put("text", text2).put("confidence", result.confidence).put("tookMs", elapsedMs2).put("trace", result.trace));
                        saveTranscript(jsonFile, turn2, engineKey, text2);
                        return;
                    }
                }
                transcribeWithMlKit(jsonFile);
                return;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Transcribes one turn offline with ML Kit. A failed attempt leaves the turn pending;
    // the third failed attempt saves an empty transcript.
    public final void transcribeWithMlKit(File jsonFile) throws IOException, InterruptedException, JSONException {
        JSONObject turn = new JSONObject(FilesKt.readText(jsonFile, Charsets.UTF_8));
        List languages = expandLanguages(parseLanguages(turn));
        MlKitRecognizer mlKit = mlKitRecognizer;
        String language = mlKit.chooseLanguage(languages);
        // With no usable language, nothing is written, so the turn stays pending on disk and in
        // pendingTurns.
        if (language == null) {
            return;
        }
        File wav = new File(jsonFile.getParentFile(), turn.getString("file"));
        byte[] pcm = FilesKt.readBytes(wav);
        // Example: 160044 bytes give 5000 ms, and the timeout is 5000 + 15000 = 20000 ms.
        long audioMs = (pcm.length - 44) / 32L;
        long wStart = SystemClock.elapsedRealtime();
        byte[] samples = ArraysKt.copyOfRange(pcm, 44, pcm.length);
        long timeoutMs = audioMs + 15000;
        MlKitRecognizer result = mlKit.recognize(samples, language, timeoutMs);
        String errorText = result.error;
        long elapsedMs = SystemClock.elapsedRealtime() - wStart;
        String engineKey2 = "mlkit-".concat(language);
        JSONObject stt2 = turn.optJSONObject("stt");
        if (stt2 == null) {
            stt2 = new JSONObject();
            turn.put("stt", stt2);
        }
        String rawText = result.text;
        if (rawText == null) {
            // mlkitAttempts is stored in the turn JSON, so the count survives across runs. The
            // first two failures only persist the counter and leave the turn pending.
            int attempt = turn.optInt("mlkitAttempts") + 1;
            turn.put("mlkitAttempts", attempt);
            boolean lastAttempt = attempt >= 3;
            Log.w("LORRILIO", "[STT][" + engineKey2 + "] turn failed (attempt " + attempt + " of 3): " + errorText);
            if (!lastAttempt) {
                String json = turn.toString(2);
                byte[] bytes2 = json.getBytes(Charsets.UTF_8);
                AtomicFileWriter.write(jsonFile, bytes2);
                return;
            }
            stt2.put(engineKey2, new JSONObject().put("text", "").put("error", errorText).put("tookMs", elapsedMs));
            // The third failure finalises the turn with empty text and its error, so it leaves the
            // pending state like a normal transcript.
            saveTranscript(jsonFile, turn, engineKey2, "");
            return;
        }
        String text3 = StringsKt.trim(rawText).toString();
        // Success stores the trimmed text, duration and trace under mlkit-<language>. The attempt
        // counter is left in the JSON unchanged.
        stt2.put(engineKey2, new JSONObject().put("text", text3).put("tookMs", elapsedMs).put("trace", result.trace));
        saveTranscript(jsonFile, turn, engineKey2, text3);
    }

    // Earliest start epoch among the call's turns still waiting for text, or null.
    public final Long earliestPendingTurnStart(String callId) {
        EvidenceConfig evidenceConfig = EvidenceSettings.config;
        // Entries are matched by comparing CallDirs.dirName(callId) with the directory name that
        // registerTurn stored as the first element.
        String dirName = CallDirs.dirName(callId);
        Collection collection = pendingTurns.values();
        ArrayList matching = new ArrayList();
        for (Object element : (Iterable) collection) {
            if (Intrinsics.areEqual(((Pair) element).getFirst(), dirName)) {
                matching.add(element);
            }
        }
        Iterator iterator = matching.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        // Example: pending turns starting at 5000 and 3000 give 3000. A call with no pending turns
        // gives null.
        Long current = ((Number) ((Pair) iterator.next()).getSecond()).longValue();
        while (iterator.hasNext()) {
            Long start = ((Number) ((Pair) iterator.next()).getSecond()).longValue();
            if (current.compareTo(start) > 0) {
                current = start;
            }
        }
        return current;
    }

    /**
     * Rethrows any Throwable unchanged, checked or not, without wrapping. The declared return type
     * lets transcribe write throw sneakyThrow(t), so its failures reach the running task as the
     * original exception.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
