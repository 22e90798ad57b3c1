/*
 * Screens text captured during calls for personal data and passes flagged lines to an evidence
 * recorder. The text is speech-to-text lines, OCR frames and QR codes. inspect is the entry point:
 * it records the raw event, hands STT lines to the recorder, then calls analyze, which returns a
 * Detection. routeDetection may hold a user's ask until the host answers. applyCallRule holds a
 * call's first weak line until a second or a strong one arrives, and reportDetection then queues
 * the masked evidence job. Several static maps are keyed by call id or capture side and are each
 * guarded by synchronizing on the map or store itself. initRecorder must have created
 * EvidenceRecorder.instance before anything is reported, and non-image lines are skipped until
 * sttModel is set.
 */
package app.pii;

import app.base.RecorderLock;
import app.call.TelecomActionTask;
import app.chat.share.CallEventJob;
import app.chat.share.CallIdHandler;
import app.chat.share.EvidenceDetection;
import app.chat.share.EvidenceJob;
import app.chat.share.EvidenceRecorder;
import app.chat.share.EvidenceWriter;
import app.chat.share.FrameSaver;
import app.chat.share.RecordFilter;
import app.chat.share.SessionTask;
import app.chat.share.SpeechCallback;
import app.chat.share.TickRunnable;
import app.evidence.CallDirs;
import app.evidence.MaskFormatter;
import app.flags.FlagSupplier;
import app.report.ReportHolder;
import app.report.ReportStore;
import app.report.ScoreFormatter;
import app.rules.CallRuleStore;
import app.sort.SortComparators;
import app.store.RefusalStore;
import app.tasks.DispatchFunction;
import app.tasks2.PiiTaskRunner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Singleton with a private constructor and only static state, except for the instance methods
 * start and initRecorder that are reached through INSTANCE.
 */
public final class PiiDetector {
    public static final PiiDetector INSTANCE = new PiiDetector();
    public static final CallRuleStore callRuleState = new CallRuleStore();
    /**
     * Holds the last non-empty cleaned line per call id, which gives the models their
     * previous-line context. It is cleared when it would grow past 20 calls, and applyCallRule
     * prunes it to the call ids still known to callRuleState.
     */
    public static final HashMap previousTexts = new HashMap<>();
    /**
     * Per call, keeps the times the host refused and the user asks held while waiting for a host
     * answer; routeDetection reads and writes both under this object's lock.
     */
    public static final RefusalStore hostRefusals = new RefusalStore(15);
    /**
     * Checked by installModel: when it returns true and a model is already loaded, the new model
     * is parked in pendingModel instead of replacing sttModel.
     */
    public static volatile Function0 swapGate = new FlagSupplier(7);
    /**
     * Per capture side, holds the last STT lines (at most 4, none older than 30 s of
     * elapsedRealtime) as time/text pairs, used to find numbers spoken across several lines.
     */
    public static final HashMap sttHistory = new HashMap<>();
    /**
     * Per capture side, holds the OCR phone readings from the last 30 s. It also serves as the
     * lock for phoneCorrections in both consensusPhones and correctPhoneFromSpeech.
     */
    public static final HashMap frameHistory = new HashMap<>();

    /**
     * Per capture side, holds the last confirmed phone value; only written while frameHistory is
     * locked.
     */
    public static final HashMap phoneCorrections = new HashMap<>();
    /**
     * Per capture side, holds phone-like values heard in speech, with their elapsedRealtime times,
     * trimmed to JOIN_WINDOW_MS by rememberPhones.
     */
    public static final HashMap recentPhones = new HashMap<>();
    /**
     * Holds "callId|side|value" keys of the current call's joined numbers already emitted; because
     * add returns false on a repeat, each joined number is reported once per call and side.
     */
    public static final HashSet reportedPhones = new HashSet<>();
    private static final long JOIN_WINDOW_MS = 60000;
    /**
     * Holds recent STT lines as (start time, side, text), trimmed from the front once older than
     * RECENT_MS or beyond the RECENT_MAX bound.
     */
    public static final ArrayDeque recentSpeech = new ArrayDeque();
    private static final long RECENT_MS = 120000;
    private static final int RECENT_MAX = 200;
    /**
     * Scores every non-image line; while it is null, analyze skips everything except OCR and QR
     * lines.
     */
    public static volatile PolicyRule sttModel;
    /**
     * Only scores HOST STT lines; its first output is used as the refusal score, and
     * routeDetection's hold-and-drop logic for user asks runs only while it is set.
     */
    public static volatile PolicyRule hostModel;
    public static volatile String modelVersion = "";
    public static volatile ModelStore modelStore;
    public static volatile Pair pendingModel;
    public static volatile boolean isReady;
    /**
     * Set in start from the application's debuggable flag; every Log.i call in this class is gated
     * on it.
     */
    public static volatile boolean debuggable;

    /**
     * Guarded by synchronizing on the instance so that the start body runs at most once.
     */
    public static volatile boolean started;
    public static volatile ScheduledExecutorService scheduler;

    private PiiDetector() {
    }

    /**
     * Never throws: any failure is logged and swallowed so that capture keeps running. The event
     * is recorded before analysis, so it is kept even when analysis fails.
     */
    public static void inspect(String captureSide, String source, String text, String callId, long startedAtMs) {
        try {
            EvidenceWriter.recordEvent(callId, captureSide, source, text, startedAtMs);
            EvidenceRecorder recorder = EvidenceRecorder.instance;
            // Only STT lines go to the recorder as a "line" job, and only when the recorder exists
            // and neither callId nor text is rejected by StringsKt.isBlank.
            if (recorder != null && callId != null && !StringsKt.isBlank(callId) && source.equals("STT") && !StringsKt.isBlank(text))
                recorder.submit("line", new SpeechCallback(recorder, callId, captureSide, startedAtMs, text));
            Detection detection = analyze(captureSide, source, text, callId, startedAtMs);
            if (detection == null) return;
            // A detection without a usable call id goes nowhere; it is only logged, and only for
            // flagged STT lines in debug builds.
            if (callId != null && !StringsKt.isBlank(callId)) {
                routeDetection(callId, startedAtMs, detection);
                return;
            }
            if (detection.isFlagged() && debuggable && source.equals("STT"))
                Log.i("PII-STT", "  no call id: not sent to evidence");
        } catch (Throwable e) {
            Log.e("PII", "[PII][" + captureSide + "][" + source + "] check failed (ignored)", e);
        }
    }

    public static Detection analyze(String side, String source, String text, String callId, long startedAtMs) throws IOException {
        // cleanText is built from Lexicon.normalize(text) through the X7 helpers. It is what the
        // rest of the method counts, scores, remembers and reports, while the raw text only
        // appears in logs.
        String cleanText = StringsKt.trim(StringsKt.replace(Lexicon.normalize(text), '\n', ' ', false)).toString();
        // Image lines (OCR sources as judged by StringsKt.startsWith, or QR) get no previous-line context, a
        // stricter minimum length and no model score, and they go through consensusPhones.
        boolean isImage = StringsKt.startsWith(source, "OCR", false) || source.equals("QR");
        String previousText;
        if (!isImage && callId != null && !StringsKt.isBlank(callId)) {
            HashMap map = previousTexts;
            synchronized (map) {
                // Caps the map by clearing it completely when more than 20 calls are tracked and
                // this call is new, rather than evicting a single entry.
                if (map.size() > 20 && !map.containsKey(callId)) map.clear();
                // an empty line only reads the last text, any other line replaces it
                previousText = (String) (cleanText.length() == 0 ? map.get(callId) : map.put(callId, cleanText));
            }
            // Because put returns the old value, previousText is the line before this one in both
            // branches; on a call's first line it is null and becomes "".
            if (previousText == null) previousText = "";
        } else {
            previousText = "";
        }
        boolean isStt = source.equals("STT");

        // Counts letters and digits only. For example, "ok" gives 2, which is enough for STT, but
        // an OCR read of "A1-2" gives 3, which is under the image minimum of 6, so it is dropped.
        int letters = 0;
        for (int j = 0; j < cleanText.length(); j++) {
            if (Character.isLetterOrDigit(cleanText.charAt(j))) letters++;
        }
        int minLen = isImage ? 6 : 2;
        // Both branches return null; the STT branch differs only in logging the reason.
        if (letters < minLen) {
            if (isStt) {
                logDecision(side, text, previousText, "skipped: no text");
                return null;
            }
            return null;
        }
        if (PiiRules.isGarbage(cleanText)) {
            if (isStt) {
                logDecision(side, text, previousText, "skipped: garbage");
                return null;
            }
            return null;
        }
        // A missing STT model only blocks non-image lines, but an empty Lexicon.words blocks every
        // source.
        if ((sttModel == null && !isImage) || Lexicon.words.isEmpty()) {
            if (isStt) logDecision(side, text, previousText, "skipped: no PII model on the phone yet");
            return null;
        }

        // Trimming is measured against this line's own start time. For example, an entry started
        // at 0 ms is removed when a line starting at 120001 ms arrives, because 120001 >
        // RECENT_MS.
        if (isStt) {
            ArrayDeque speech = recentSpeech;
            synchronized (speech) {
                speech.addLast(new Triple(Long.valueOf(startedAtMs), side, cleanText));
                while (!speech.isEmpty()
                        && (startedAtMs - ((Number) ((Triple) speech.first()).getFirst()).longValue() > RECENT_MS || speech.size() > RECENT_MAX)) {
                    speech.removeFirst();
                }
            }
        }
        // Image lines are never scored, so scores stays null and useModel ends up false for them.
        applyPendingModel();
        PolicyRule detector = isImage ? null : sttModel;
        float[] scores = detector != null ? detector.score(cleanText, previousText) : null;
        // Only values of a core or a weak type are kept. values is built from that filtered list
        // through CollectionsKt.toMutableList and is appended to later by the STT and image steps.
        List found = ValueExtractor.extract(cleanText);
        ArrayList list = new ArrayList();
        for (Object it : found) {
            PolicyValue mv = (PolicyValue) it;
            if (PiiRules.coreTypes.contains(mv.type) || PiiRules.weakTypes.contains(mv.type)) list.add(it);
        }
        ArrayList values = (ArrayList) CollectionsKt.toMutableList((Collection) list);
        List labels;
        // Model labels are used only when scores exist, the STT line is not a lone word without a
        // previous line, and PiiRules.skipsModel does not exclude the text.
        boolean useModel = detector != null && scores != null
                && (!isStt || !PiiRules.isLoneWord(cleanText, previousText)) && !PiiRules.skipsModel(cleanText);
        if (useModel && isStt) {
            String lower = cleanText.toLowerCase(Locale.ROOT);
            // Lines of at most two words that do not match askPattern lose the model unless they
            // contain a digit or match shortAskPattern. For example, a two-word line without
            // digits and without a short-ask match ends with useModel false.
            if (TextTokens.words(lower).size() <= 2 && !PiiRules.askPattern.containsMatchIn(lower)) {
                boolean hasDigit = false;
                for (int k = 0; k < lower.length(); k++) {
                    if (Character.isDigit(lower.charAt(k))) {
                        hasDigit = true;
                        break;
                    }
                }
                // short lines are only scored with a digit or a known short ask
                if (!hasDigit && !PiiRules.shortAskPattern.containsMatchIn(lower)) useModel = false;
            }
        }
        if (useModel) {
            // Keeps each label index whose score reaches PiiRules.threshold and pairs the label
            // with its score, then sorts the pairs with SortComparators(17). For example, scores
            // [0.1, 0.7] against a threshold of 0.5 keep only label 1.
            IntProgression indices = CollectionsKt.getIndices(detector.labels);
            ArrayList filtered = new ArrayList();
            Iterator it2 = indices.iterator();
            while (it2.hasNext()) {
                Object index = it2.next();
                float p = scores[((Number) index).intValue()];
                if (p >= PiiRules.threshold) filtered.add(index);
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(filtered, 10));
            for (Object index : filtered) {
                int it3 = ((Number) index).intValue();
                Object label = detector.labels.get(it3);
                arrayList2.add(new Pair(label, Float.valueOf(scores[it3])));
            }
            labels = CollectionsKt.sortedWith(arrayList2, new SortComparators(17));
        } else {
            labels = EmptyList.INSTANCE;
        }
        // Uses the gate clock (elapsedRealtime) for the STT history and the phone windows,
        // separately from the caller's startedAtMs.
        long gateNow = SystemClock.elapsedRealtime();
        if (source.equals("STT")) {
            ArrayList recentLines;
            HashMap hashMap = sttHistory;
            synchronized (hashMap) {
                Object obj3 = hashMap.get(side);
                if (obj3 == null) {
                    obj3 = new ArrayDeque();
                    hashMap.put(side, obj3);
                }
                ArrayDeque buf = (ArrayDeque) obj3;
                // Drops lines older than 30 s, appends this one, then keeps at most the newest 4.
                // For example, with lines at 0, 10, 20 and 25 s and a new one at 28 s, every line
                // is within 30 s, but the cap removes the one at 0 s.
                while (!buf.isEmpty() && gateNow - ((Number) ((Pair) buf.first()).getFirst()).longValue() > 30000L) {
                    buf.removeFirst();
                }
                buf.addLast(new Pair(Long.valueOf(gateNow), cleanText));
                while (buf.size() > 4) {
                    buf.removeFirst();
                }
                // The texts are copied out under the lock so that value extraction on them runs
                // without holding sttHistory.
                recentLines = new ArrayList(CollectionsKt.collectionSizeOrDefault(buf, 10));
                Iterator it5 = buf.iterator();
                while (it5.hasNext()) recentLines.add((String) ((Pair) it5.next()).getSecond());
            }

            // Splits the normalized line on spaces and looks up each word in Lexicon after passing
            // it through StringsKt.trim with , . ? !. A single hit is enough to allow joining.
            List norm = StringsKt.split(Lexicon.normalize(cleanText), new char[]{' '}, false, 0);
            boolean hasKnownWord = false;
            if (!(norm instanceof Collection) || !norm.isEmpty()) {
                Iterator it6 = norm.iterator();
                while (it6.hasNext()) {
                    String word = (String) it6.next();
                    boolean known = Lexicon.lookup(StringsKt.trim(word, ',', '.', '?', '!')) != null;
                    if (known) {
                        hasKnownWord = true;
                        break;
                    }
                }
            }
            List phoneJoins;
            // Joining needs at least two buffered lines for this side, including the current one,
            // and at least one known word in the current line; otherwise nothing is joined.
            if (recentLines.size() >= 2 && hasKnownWord) {
                // numbers already seen in single lines are not reported again as joined
                HashSet alreadySeen = new HashSet();
                Iterator it7 = recentLines.iterator();
                while (it7.hasNext()) {
                    List mvs = ValueExtractor.extract((String) it7.next());
                    List arrayList4 = new ArrayList();
                    for (Object obj4 : mvs) {
                        PolicyValue mv2 = (PolicyValue) obj4;
                        if (Intrinsics.areEqual(mv2.type, "PHONE") || Intrinsics.areEqual(mv2.type, "NUMBER"))
                            arrayList4.add(obj4);
                    }
                    Iterator it8 = arrayList4.iterator();
                    while (it8.hasNext()) {
                        PolicyValue v = (PolicyValue) it8.next();
                        alreadySeen.add(v.value);
                    }
                }
                // The current line's own values also count as already seen, so a number said in
                // full in this line is not reported a second time as joined.
                Iterator it9 = values.iterator();
                while (it9.hasNext()) {
                    PolicyValue v2 = (PolicyValue) it9.next();
                    alreadySeen.add(v2.value);
                }
                ArrayList out = new ArrayList();
                phoneJoins = out;
                int lineCount = recentLines.size();
                // join the last 2, 3, ... lines to find numbers spoken across lines
                for (int count = 2; count <= lineCount; count++) {
                    String jW = CollectionsKt.joinToString(CollectionsKt.takeLast(recentLines, count), " ", "", "", -1, "...", null);
                    List foundW = ValueExtractor.extract(jW);
                    // In a joined window, a NUMBER value only counts when
                    // PiiRules.hasNumberContext accepts the joined text; a PHONE value always
                    // counts.
                    boolean askHasContext = PiiRules.hasNumberContext(jW, foundW);
                    ArrayList destination = new ArrayList();
                    for (Object element : foundW) {
                        PolicyValue mv3 = (PolicyValue) element;
                        // Because && binds tighter than ||, this reads as PHONE or (NUMBER and
                        // context), and in both cases the value must not already be in
                        // alreadySeen.
                        if ((Intrinsics.areEqual(mv3.type, "PHONE") || Intrinsics.areEqual(mv3.type, "NUMBER") && askHasContext)
                                && !alreadySeen.contains(mv3.value))
                            destination.add(element);
                    }
                    ArrayList novel = new ArrayList();
                    Iterator it10 = destination.iterator();
                    while (it10.hasNext()) {
                        Object v3 = it10.next();
                        PolicyValue jv = (PolicyValue) v3;
                        HashSet hashSet2 = reportedPhones;
                        boolean added;
                        synchronized (hashSet2) {
                            // The key carries the call and the side, so the same digits joined on
                            // USER and on HOST, or in another call, are tracked separately; a
                            // repeat key makes add return false and the value is skipped. Keys of
                            // other calls are dropped.
                            hashSet2.removeIf(key -> !((String) key).startsWith(callId + "|"));
                            added = hashSet2.add(callId + "|" + side + "|" + jv.value);
                        }
                        if (added) novel.add(v3);
                    }
                    Iterator it12 = novel.iterator();
                    while (it12.hasNext()) {
                        PolicyValue t = new PolicyValue("PHONE_JOINED", ((PolicyValue) it12.next()).value);
                        out.add(t);
                    }
                }
            } else {
                phoneJoins = EmptyList.INSTANCE;
            }
            // The order matters: joined values are added first, so rememberPhones also stores them
            // for OCR matching, and then speech may correct a phone number read by OCR.
            values.addAll(phoneJoins);
            rememberPhones(gateNow, side, values);
            values.addAll(correctPhoneFromSpeech(side, values));
        }

        // For image lines, numbers that enough recent frames agree on are added as PHONE_CONFIRMED
        // values.
        if (isImage) {
            List consensus = consensusPhones(side, cleanText, values, gateNow);
            values.addAll(consensus);
        }

        float hostRefusal = 0.0f;
        float bestScore = 0.0f;
        // The refusal score is only taken for HOST STT lines while hostModel is set; an empty
        // score array leaves it at 0.
        if (isStt && Intrinsics.areEqual(side, "HOST")) {
            PolicyRule policyRule = hostModel;
            if (policyRule != null) {
                float[] scores2 = policyRule.score(cleanText, previousText);
                Float firstOrNull = scores2.length == 0 ? null : Float.valueOf(scores2[0]);
                if (firstOrNull != null) {
                    hostRefusal = firstOrNull.floatValue();
                }
            }
        }
        // bestScore is the highest score over all labels, whether or not the labels were used, and
        // stays 0 without a model. routeDetection compares it against 0.2.
        if (scores != null && scores.length != 0) {
            float max = scores[0];
            for (int k = 1; k < scores.length; k++) {
                max = Math.max(max, scores[k]);
            }
            bestScore = max;
        }
        Detection detection = new Detection(side, source, cleanText, labels, values, bestScore, hostRefusal, 192);

        if (isStt && debuggable) {
            // Builds the debug summary: per-label scores, a lone-word note, the value types, the
            // host refusal score and the flagged/strong verdict.
            String scoreText = detector != null && scores != null ? CollectionsKt.joinToString(CollectionsKt.getIndices(detector.labels), " ", "", "", -1, "...", new ScoreFormatter(1, detector, scores)) : "no model";
            String noContext = PiiRules.isLoneWord(cleanText, previousText) ? " (one word, no line before: score not used)" : "";
            String identHits;
            if (values.isEmpty()) {
                identHits = "";
            } else {
                ArrayList types = new ArrayList(CollectionsKt.collectionSizeOrDefault(values, 10));
                for (Object obj : values) types.add(((PolicyValue) obj).type);
                identHits = " values=" + types;
            }
            String refusalPart = side.equals("HOST") && hostModel != null
                    ? " refusal=".concat(String.format(Locale.ROOT, "%.3f", Arrays.copyOf(new Object[]{Float.valueOf(hostRefusal)}, 1))) : "";
            String result = detection.isFlagged() ? detection.isStrong() ? "FLAGGED strong" : "FLAGGED weak" : "clean";
            logDecision(side, text, previousText, scoreText + noContext + identHits + refusalPart + " -> " + result);
        }
        return detection;
    }

    /**
     * Does nothing without a recorder. Values of a core type always pass. A weak-type value passes
     * only when the detection has labels, comes from the camera, or is a NUMBER that
     * hasNumberContext accepts.
     */
    public static void reportDetection(String callId, long timeMs, Detection detection, boolean heldClipOnPhone) {
        EvidenceRecorder recorder = EvidenceRecorder.instance;
        if (recorder != null) {
            ArrayList kept = new ArrayList();
            for (Object obj : detection.values) {
                PolicyValue v = (PolicyValue) obj;
                if (!PiiRules.weakTypes.contains(v.type) || !detection.labels.isEmpty() || detection.fromCamera
                        || Intrinsics.areEqual(v.type, "NUMBER") && PiiRules.hasNumberContext(detection.text, detection.values)) {
                    kept.add(obj);
                }
            }
            ArrayList masked = new ArrayList(CollectionsKt.collectionSizeOrDefault(kept, 10));
            for (Object obj : kept) {
                PolicyValue v2 = (PolicyValue) obj;
                // Each value leaves this class as a (type, masked value) pair made by
                // MaskFormatter.mask; the unmasked value is not put in the record.
                masked.add(new Pair(v2.type, MaskFormatter.mask(v2.type, v2.value)));
            }
            List maskedValues = CollectionsKt.distinct(masked);
            EvidenceDetection detectionRecord = new EvidenceDetection(timeMs, detection.side, detection.source, detection.labels, maskedValues, detection.text);
            String dir = CallDirs.dirName(callId);
            // keep the clip from 25 s before the line until the job has run
            Pair clipStart = new Pair(dir, Long.valueOf(timeMs - 25000L));
            // The clip start is queued in pendingClips before the submit and removed again when
            // submit returns false, so a rejected job leaves no pending clip behind.
            ConcurrentLinkedQueue pending = recorder.pendingClips;
            pending.add(clipStart);
            if (!recorder.submit("detection", new CallEventJob(heldClipOnPhone, recorder, callId, detectionRecord, clipStart))) {
                pending.remove(clipStart);
            }
        }
    }

    /**
     * Runs under the frameHistory lock because phoneCorrections is also written under it in
     * consensusPhones. The first phone-like value of the same length that differs from the stored
     * phone in one or two positions replaces it. For example, a stored "5551234" and a heard
     * "5551284" differ once, so the entry is updated and a PHONE_CONFIRMED noting both readings is
     * returned. An exact match yields nothing.
     */
    public static List correctPhoneFromSpeech(String side, ArrayList values) {
        synchronized (frameHistory) {
            String storedPhone = (String) phoneCorrections.get(side);
            if (storedPhone != null) {
                PolicyValue match = null;
                Iterator it2 = values.iterator();
                while (it2.hasNext()) {
                    PolicyValue policyValue = (PolicyValue) it2.next();
                    if ((Intrinsics.areEqual(policyValue.type, "PHONE") || Intrinsics.areEqual(policyValue.type, "PHONE_JOINED") || Intrinsics.areEqual(policyValue.type, "NUMBER"))
                            && policyValue.value.length() == storedPhone.length() && !Intrinsics.areEqual(policyValue.value, storedPhone)
                            && mismatchCount(policyValue.value, storedPhone) <= 2) {
                        match = policyValue;
                        break;
                    }
                }
                if (match == null) {
                    return EmptyList.INSTANCE;
                }
                phoneCorrections.put(side, match.value);
                return CollectionsKt.listOf(new PolicyValue("PHONE_CONFIRMED", match.value + " (corrected by speech, OCR read " + storedPhone + ")"));
            }
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Keeps per-call state in callRuleState. The entries are first filtered through RecordFilter
     * with the store's current clock value, and then this call's entry is created or touched.
     */
    public static void applyCallRule(String str, long j, Detection detection) {
        List released;
        Pair keyValue = new Pair(Long.valueOf(j), detection);
        CallRuleStore store = callRuleState;
        boolean strong = detection.isStrong();
        synchronized (store) {
            long nowMs = store.clock.invoke();
            Set entries = ((HashMap) store.entries).entrySet();
            CollectionsKt.removeAll(entries, new RecordFilter(nowMs, store, 1));
            HashMap hashMap = (HashMap) store.entries;
            Object obj = hashMap.get(str);
            if (obj == null) {
                obj = new CallRuleEntry();
                hashMap.put(str, obj);
            }
            CallRuleEntry entry = (CallRuleEntry) obj;
            entry.lastSeenMs = nowMs;
            // the first weak line of a call is held until a second or a strong one comes
            if (!entry.released && !strong && entry.held.isEmpty()) {
                entry.held.add(keyValue);
                released = EmptyList.INSTANCE;
            } else {
                entry.released = true;
                released = CollectionsKt.plus((Collection) entry.held, (Object) keyValue);
                entry.held.clear();
            }
        }
        if (debuggable && (Intrinsics.areEqual(detection.source, "STT") || detection.fromCamera)) {
            Log.i(detection.fromCamera ? "PII-CAM" : "PII-STT", released.isEmpty() ? "  call rule: held (clip kept on the phone), waiting for a 2nd flagged line or a strong one" : "  call rule: SENT " + released.size() + " line(s) to evidence");
        }
        // When the line was held, it is still passed to reportDetection, with heldClipOnPhone
        // true; when lines were released, the flag is false.
        if (released.isEmpty()) {
            reportDetection(str, j, detection, true);
        } else {
            boolean hasHeldLines = false;
            Iterator it = released.iterator();
            while (it.hasNext()) {
                // Compares by identity with keyValue, so any other pair in the list is a line that
                // was held before, and a SessionTask is then submitted for the call.
                if ((Pair) it.next() != keyValue) {
                    hasHeldLines = true;
                    break;
                }
            }
            if (hasHeldLines) {
                EvidenceRecorder recorder = EvidenceRecorder.instance;
                if (recorder != null) {
                    recorder.submit("call rule", new SessionTask(recorder, str, 1));
                }
            }
            reportDetection(str, j, detection, false);
        }
        // After routing, previousTexts keeps only call ids still present in callRuleState plus
        // this call. The key set is snapshotted under one lock before the other lock is taken.
        CallRuleStore store2 = callRuleState;
        Set keys;
        synchronized (store2) {
            Set keySet = store2.entries.keySet();
            keys = CollectionsKt.toSet(keySet);
        }
        AbstractCollection destination = new LinkedHashSet(MapsKt.mapCapacity(keys.size() + 1));
        destination.addAll(keys);
        destination.add(str);
        HashMap hashMap2 = previousTexts;
        synchronized (hashMap2) {
            hashMap2.keySet().retainAll(destination);
        }
    }

    /**
     * Counts the positions where the two strings differ over the length of str; every caller first
     * checks that both lengths are equal. For example, "1234" and "1284" give 1, and an empty str
     * gives 0.
     */
    public static int mismatchCount(String str, String str2) {
        int mismatches = 0;
        IntProgression range = new IntProgression(0, str.length() - 1, 1);
        if ((range instanceof Collection) && ((Collection) range).isEmpty()) {
            return 0;
        }
        Iterator iterator = range.iterator();
        while (((IntProgressionIterator) iterator).hasNext()) {
            int index = ((IntProgressionIterator) iterator).nextInt();
            if (str.charAt(index) != str2.charAt(index) && ++mismatches < 0) {
                CollectionsKt.throwCountOverflow();
                throw null;
            }
        }
        return mismatches;
    }

    /**
     * Walks this side's heard numbers backwards so that the newest match wins. A match must be no
     * more than 60 s older than nowMs, have the same length and differ in at most two positions;
     * otherwise null is returned. Times are elapsedRealtime values, as stored by rememberPhones.
     */
    public static String matchRecentPhone(long nowMs, String side, String phone) {
        String match;
        HashMap hashMap = recentPhones;
        synchronized (hashMap) {
            ArrayDeque heard = (ArrayDeque) hashMap.get(side);
            match = null;
            if (heard != null) {
                ListIterator it = heard.listIterator(heard.size());
                Pair closest = null;
                while (it.hasPrevious()) {
                    Pair keyValue = (Pair) it.previous();
                    if (nowMs - ((Number) keyValue.getFirst()).longValue() <= JOIN_WINDOW_MS && ((String) keyValue.getSecond()).length() == phone.length() && mismatchCount((String) keyValue.getSecond(), phone) <= 2) {
                        closest = keyValue;
                        break;
                    }
                }
                if (closest != null) {
                    match = (String) closest.getSecond();
                }
            }
        }
        return match;
    }

    /**
     * Each element pairs a call id with a (time, Detection) pair, and each one is pushed through
     * applyCallRule in list order; an empty list is a no-op.
     */
    public static void releaseHeldAsks(String reason, ArrayList asks) {
        if (asks.isEmpty()) return;
        if (debuggable) Log.i("PII-STT", "  " + asks.size() + " held user ask(s) released (" + reason + ")");
        for (Object obj : asks) {
            Pair ask = (Pair) obj;
            Pair held = (Pair) ask.getSecond();
            applyCallRule((String) ask.getFirst(), ((Number) held.getFirst()).longValue(), (Detection) held.getSecond());
        }
    }

    /**
     * Stores this side's PHONE, PHONE_JOINED and NUMBER values under nowMs, which analyze
     * passes as the elapsedRealtime gate time. Entries more than JOIN_WINDOW_MS older than that
     * are then trimmed from the front.
     */
    public static void rememberPhones(long nowMs, String str, ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            PolicyValue v = (PolicyValue) obj;
            if (Intrinsics.areEqual(v.type, "PHONE") || Intrinsics.areEqual(v.type, "PHONE_JOINED") || Intrinsics.areEqual(v.type, "NUMBER")) {
                arrayList2.add(obj);
            }
        }
        ArrayList phones = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
        for (Object obj : arrayList2) {
            phones.add(((PolicyValue) obj).value);
        }
        if (phones.isEmpty()) {
            return;
        }
        HashMap hashMap = recentPhones;
        synchronized (hashMap) {
            Object obj2 = hashMap.get(str);
            if (obj2 == null) {
                obj2 = new ArrayDeque();
                hashMap.put(str, obj2);
            }
            ArrayDeque heard = (ArrayDeque) obj2;
            for (Object str2 : phones) {
                heard.addLast(new Pair(Long.valueOf(nowMs), (String) str2));
            }
            while (!heard.isEmpty()) {
                if (nowMs - ((Number) ((Pair) heard.first()).getFirst()).longValue() <= JOIN_WINDOW_MS) {
                    break;
                } else {
                    heard.removeFirst();
                }
            }
        }
    }

    public static void routeDetection(String callId, long timeMs, Detection detection) {
        boolean hasHostModel = hostModel != null;
        // A HOST STT line counts as a refusal when refusal ≥ 0.5 and the best label score is <
        // 0.2. Its time is recorded and user asks of this call held within the last 60 s are
        // dropped. For example, an ask at 100000 ms is dropped by a refusal at 130000 ms (age
        // 30000).
        if (hasHostModel && Intrinsics.areEqual(detection.source, "STT") && Intrinsics.areEqual(detection.side, "HOST") && detection.refusal >= 0.5f && detection.score < 0.2f) {
            ArrayList dropped;
            RefusalStore refusalStore = hostRefusals;
            synchronized (refusalStore) {
                HashMap times = (HashMap) refusalStore.refusalTimes;
                Object obj = times.get(callId);
                if (obj == null) {
                    obj = new ArrayDeque();
                    times.put(callId, obj);
                }
                ArrayDeque refusals = (ArrayDeque) obj;
                refusals.addLast(Long.valueOf(timeMs));
                while (!refusals.isEmpty() && timeMs - ((Number) refusals.first()).longValue() > 120000L) {
                    refusals.removeFirst();
                }
                // Once more than 20 calls are tracked, only this call and calls that still have
                // held asks keep their refusal times.
                if (((HashMap) refusalStore.refusalTimes).size() > 20) {
                    // only keep calls that still matter: this one and those with held asks
                    Set keys = ((HashMap) refusalStore.refusalTimes).keySet();
                    Set current = SetsKt.setOf(callId);
                    ArrayList heldAsks = refusalStore.heldAsks;
                    ArrayList heldCallIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(heldAsks, 10));
                    for (Object ask : heldAsks) {
                        heldCallIds.add(((HeldAsk) ask).callId);
                    }
                    keys.retainAll(SetsKt.plus(current, (Iterable) heldCallIds));
                }

                ArrayList heldAsks = refusalStore.heldAsks;
                ArrayList refused = new ArrayList();
                for (Object obj2 : heldAsks) {
                    HeldAsk ask = (HeldAsk) obj2;
                    if (ask.callId.equals(callId)) {
                        long age = timeMs - ask.timeMs;
                        if (0L <= age && age <= 60000L) {
                            refused.add(obj2);
                        }
                    }
                }
                refusalStore.heldAsks.removeAll(CollectionsKt.toSet(refused));
                dropped = new ArrayList(CollectionsKt.collectionSizeOrDefault(refused, 10));
                for (Object obj3 : refused) {
                    dropped.add(((HeldAsk) obj3).entry);
                }
            }
            if (debuggable) Log.i("PII-STT", "  host refusal (" + String.format(Locale.ROOT, "%.2f", Arrays.copyOf(new Object[]{Float.valueOf(detection.refusal)}, 1)) + "): " + dropped.size() + " held user ask(s) dropped");
        }
        // Unflagged lines stop here, including refusal lines that were only used to drop asks.
        if (!detection.isFlagged()) return;
        // Only a flagged USER STT line that has no extracted values goes through the ask hold, and
        // only while hostModel is set; everything else goes straight to applyCallRule.
        if (!hasHostModel || !Intrinsics.areEqual(detection.source, "STT") || !Intrinsics.areEqual(detection.side, "USER") || !detection.values.isEmpty()) {
            applyCallRule(callId, timeMs, detection);
            return;
        }
        Pair keyValue = new Pair(Long.valueOf(timeMs), detection);
        RefusalStore refusalStore2 = hostRefusals;
        boolean hostRefusedRecently = false;
        // The ask is dropped when the host refused within the last 120 s of it; otherwise it is
        // stored as a HeldAsk for this call, and a refusal within 60 s after it will drop it.
        synchronized (refusalStore2) {
            ArrayDeque refusals2 = (ArrayDeque) refusalStore2.refusalTimes.get(callId);
            if (refusals2 != null && !refusals2.isEmpty()) {
                Iterator it = refusals2.iterator();
                while (it.hasNext()) {
                    long delta = timeMs - ((Number) it.next()).longValue();
                    if (delta >= 0 && delta <= 120000L) {
                        hostRefusedRecently = true;
                        break;
                    }
                }
            }
            if (!hostRefusedRecently) {
                refusalStore2.heldAsks.add(new HeldAsk(callId, timeMs, keyValue));
            }
        }
        if (debuggable) Log.i("PII-STT", hostRefusedRecently ? "  user ask: dropped (the host refused just before)" : "  user ask: held, waiting for the host's answer");
    }

    /**
     * Debug-only log of the raw line, the previous line and the reason a decision was taken.
     */
    public static void logDecision(String side, String text, String previousText, String reason) {
        if (debuggable) Log.i("PII-STT", "[" + side + "] \"" + StringsKt.replace(text, '\n', ' ', false) + "\" | prev: \"" + previousText + "\" | " + reason);
    }

    /**
     * The model is built from the bytes before any state changes. When the version passes StringsKt.startsWith
     * with "pii-v", the CRC32 of the bytes is appended in hex, so a CRC of 0x1a2b gives version +
     * "-1a2b".
     */
    public static void installModel(String version, byte[] bytes) {
        PolicyRule model = new PolicyRule(bytes);
        if (StringsKt.startsWith(version, "pii-v", false)) {
            // tag the version with the model's checksum
            CRC32 crc = new CRC32();
            crc.update(bytes);
            long value = crc.getValue();
            String checksum = Long.toString(value, 16);
            version = version + "-" + checksum;
        }
        // The first model is always installed directly; only a replacement consults swapGate, and
        // it may be parked in pendingModel. A model installed directly drops an older parked one.
        if (sttModel != null && (Boolean) swapGate.invoke()) {
            pendingModel = new Pair(model, version);
            return;
        }
        pendingModel = null;
        sttModel = model;
        modelVersion = version;
    }

    /**
     * Confirms an OCR phone number only when at least 3 similar readings of this side from the
     * last 30 s agree, with each position decided by a weighted vote.
     */
    public static List consensusPhones(String str, String str2, ArrayList arrayList, long j) throws IOException {
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            if (Intrinsics.areEqual(((PolicyValue) obj).type, "PHONE")) {
                arrayList2.add(obj);
            }
        }
        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
        Iterator it = arrayList2.iterator();
        while (it.hasNext()) {
            arrayList3.add(((PolicyValue) it.next()).value);
        }
        if (arrayList3.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        StringBuilder sb = new StringBuilder();
        // The compact text keeps only letters, digits, '&' and '/', so numbers split by spaces or
        // dashes in the frame can still be matched as one string.
        for (int i = 0; i < str2.length(); i++) {
            char charAt = str2.charAt(i);
            if (Character.isDigit(charAt) || Character.isLetter(charAt) || charAt == '&' || charAt == '/') {
                sb.append(charAt);
            }
        }
        String sb2 = sb.toString();
        ArrayList list;
        HashMap hashMap = frameHistory;
        synchronized (hashMap) {
            Object obj2 = hashMap.get(str);
            if (obj2 == null) {
                obj2 = new ArrayDeque();
                hashMap.put(str, obj2);
            }
            ArrayDeque readings = (ArrayDeque) obj2;
            while (!readings.isEmpty() && j - ((OcrPhoneReading) readings.first()).timeMs > 30000L) {
                readings.removeFirst();
            }
            for (Object obj3 : arrayList3) {
                String phone = (String) obj3;
                // a number also found in the frame's compact text counts twice
                boolean z = StringsKt.contains(sb2, phone, false) || StringsKt.contains(sb2, StringsKt.takeLast(phone, 10), false);
                readings.addLast(new OcrPhoneReading(j, phone, z ? 2 : 1));
            }
            list = new ArrayList();
            for (Object obj4 : arrayList3) {
                String phone2 = (String) obj4;
                ArrayList similar = new ArrayList();
                Iterator it1 = readings.iterator();
                while (it1.hasNext()) {
                    Object next = it1.next();
                    OcrPhoneReading reading = (OcrPhoneReading) next;
                    // A reading counts as similar when it has the same length and differs in at
                    // most two positions; the readings just added for this frame are included.
                    if (reading.digits.length() == phone2.length() && mismatchCount(reading.digits, phone2) <= 2) {
                        similar.add(next);
                    }
                }
                if (similar.size() >= 3) {
                    // per position, take the character with the most weight over the frames
                    char[] cArr = new char[phone2.length()];
                    for (int i2 = 0; i2 < cArr.length; i2++) {
                        LinkedHashMap linkedHashMap = new LinkedHashMap();
                        Iterator it2 = similar.iterator();
                        while (it2.hasNext()) {
                            Object next2 = it2.next();
                            Character valueOf = Character.valueOf(((OcrPhoneReading) next2).digits.charAt(i2));
                            Object obj5 = linkedHashMap.get(valueOf);
                            if (obj5 == null) {
                                obj5 = new ArrayList();
                                linkedHashMap.put(valueOf, obj5);
                            }
                            ((List) obj5).add(next2);
                        }
                        Iterator it3 = linkedHashMap.entrySet().iterator();
                        Object obj6;
                        if (!it3.hasNext()) {
                            obj6 = null;
                        } else {
                            Object next3 = it3.next();
                            if (it3.hasNext()) {
                                int bestWeight = 0;
                                for (Object reading2 : (List) ((Map.Entry) next3).getValue()) {
                                    bestWeight += ((OcrPhoneReading) reading2).weight;
                                }
                                do {
                                    Object next4 = it3.next();
                                    int weight = 0;
                                    for (Object reading3 : (List) ((Map.Entry) next4).getValue()) {
                                        weight += ((OcrPhoneReading) reading3).weight;
                                    }
                                    // A strict less-than keeps the earlier character on a tie, in
                                    // LinkedHashMap insertion order. For example, at one position
                                    // '3' with weight 2 against '8' with 1+1 keeps '3'.
                                    if (bestWeight < weight) {
                                        next3 = next4;
                                        bestWeight = weight;
                                    }
                                } while (it3.hasNext());
                            }
                            obj6 = next3;
                        }
                        Map.Entry entry = (Map.Entry) obj6;
                        cArr[i2] = ((Character) entry.getKey()).charValue();
                    }
                    String voted = new String(cArr);
                    // A close match from recent speech takes precedence over the voted OCR string,
                    // and the note records it.
                    String spoken = matchRecentPhone(j, str, voted);
                    String reading = spoken == null ? voted : spoken;
                    String speechNote = spoken != null ? ", matches speech" : "";
                    HashMap hashMap2 = phoneCorrections;
                    String previous = (String) hashMap2.get(str);
                    // A reading close to the stored one replaces it only when it differs and at
                    // least 5 frames agree; an identical reading emits nothing. A new or distant
                    // reading is stored and emitted at once.
                    if (previous != null && previous.length() == reading.length() && mismatchCount(previous, reading) <= 2) {
                        if (!previous.equals(reading) && similar.size() >= 5) {
                            hashMap2.put(str, reading);
                            list.add(new PolicyValue("PHONE_CONFIRMED", reading + " (corrected, " + similar.size() + " frames" + speechNote + ")"));
                        }
                    } else {
                        hashMap2.put(str, reading);
                        list.add(new PolicyValue("PHONE_CONFIRMED", reading + " (" + similar.size() + " frames" + speechNote + ")"));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Only the first call does any work. Flag bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. A failed
     * version lookup is turned into an empty string through the Result.Failure check.
     */
    public final void start(Context appContext) {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        Context applicationContext = appContext.getApplicationContext();
        debuggable = (applicationContext.getApplicationInfo().flags & 2) != 0;
        File modelDir = applicationContext.getFilesDir();
        ModelStore store = modelStore = new ModelStore(modelDir, new DispatchFunction(23));
        Object obj;
        try {
            obj = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
            if (obj == null) {
                obj = "";
            }
        } catch (Throwable error) {
            obj = ResultKt.createFailure(error);
        }
        String appVersion = (String) (obj instanceof Result.Failure ? "" : obj);
        ReportHolder holder = ReportHolder.INSTANCE;
        File filesDir = applicationContext.getFilesDir();
        synchronized (holder) {
            // ReportHolder.store is created once, under ReportHolder's lock, so an existing store
            // is kept.
            if (ReportHolder.store == null) {
                ReportHolder.store = new ReportStore(filesDir, appVersion, new DispatchFunction(11));
            }
        }
        // Starts the model loading on a "pii-load" thread at the lowest priority, so start returns
        // before any model is ready.
        Thread thread = new Thread(new PiiTaskRunner(27, applicationContext, store), "pii-load");
        thread.setPriority(1);
        thread.start();
    }

    public final void initRecorder(Context appContext) {
        Object obj;
        try {
            obj = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            if (obj == null) {
                obj = "";
            }
        } catch (Throwable error) {
            obj = ResultKt.createFailure(error);
        }
        String appVersion = (String) (obj instanceof Result.Failure ? "" : obj);
        RecorderLock lock = EvidenceRecorder.lock;
        File filesDir = appContext.getFilesDir();
        TelecomActionTask action = new TelecomActionTask(appVersion, 2);
        BoundFunctionReference rotateJpeg = new BoundFunctionReference(2, this, PiiDetector.class, "rotateJpeg", "rotateJpeg([BI)[B", 0, 0, 1);
        DispatchFunction clockElapsed = new DispatchFunction(22);
        synchronized (lock) {
            // Builds the recorder only once. It submits a startup cleanup job and schedules ticks
            // every 2 s, plus every 10 min after a 1 min delay. The instance is published last, so
            // inspect and reportDetection only see it fully set up.
            if (EvidenceRecorder.instance == null) {
                EvidenceRecorder recorder = new EvidenceRecorder(filesDir, action, rotateJpeg, clockElapsed);
                recorder.submit("startup cleanup", new EvidenceJob(recorder, 2));
                ScheduledExecutorService executor = recorder.executor;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                executor.scheduleWithFixedDelay(new TickRunnable(recorder, 0), 2000L, 2000L, unit);
                recorder.executor.scheduleWithFixedDelay(new TickRunnable(recorder, 1), 60000L, 600000L, unit);
                FrameSaver.spareClockSource = new CallIdHandler(recorder, 0);
                FrameSaver.audioClockSource = new CallIdHandler(recorder, 1);
                EvidenceRecorder.instance = recorder;
            }
        }
    }

    /**
     * Returns the JPEG turned clockwise by degrees, for evidence frames; initRecorder hands it to
     * the recorder as a function reference.
     */
    public final byte[] rotateJpeg(byte[] jpeg, int degrees) {
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (source == null) throw new IllegalArgumentException("not a JPEG image");
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if (rotated != source) rotated.recycle();
        source.recycle();
        return out.toByteArray();
    }

    /** Installs the model installModel parked during a call, once swapGate lets it. */
    public static void applyPendingModel() {
        Pair pending = pendingModel;
        if (pending != null && !(Boolean) swapGate.invoke()) {
            pendingModel = null;
            sttModel = (PolicyRule) pending.getFirst();
            modelVersion = (String) pending.getSecond();
        }
    }

    // --- camera helpers ---
    private static final java.util.regex.Pattern MOBILE = java.util.regex.Pattern.compile("^(91|0)?[6-9][0-9]{9}$");
    /** A camera value ("side|type|value") is reported again only this long after its last hit. */
    private static final long CAMERA_REPEAT_MS = 30000L;
    private static final HashMap<String, Long> cameraHits = new HashMap<>();

    /** True when the text holds a value of a core type: a phone number, an e-mail or a UPI id. */
    public static boolean isPlausible(String text) {
        for (PolicyValue v : ValueExtractor.extract(text)) {
            if (PiiRules.coreTypes.contains(v.type)) return true;
        }
        return false;
    }

    /** The first phone number (its digits) or UPI id in the text, or null. */
    public static String phoneOf(String text) {
        for (PolicyValue v : ValueExtractor.extract(text)) {
            if (v.type.equals("PHONE") || v.type.equals("UPI")) return v.value;
        }
        return null;
    }

    /** Only the digits of the text. */
    public static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) digits.append(text.charAt(i));
        }
        return digits.toString();
    }

    /**
     * A mobile number in the text, or null. Strict: only one ValueExtractor reads as PHONE; otherwise also any
     * candidate of PhoneCandidates (digit runs joined across separators) that has the form of a mobile number.
     */
    public static String lookupPhone(String text, boolean strict) {
        for (PolicyValue v : ValueExtractor.extract(text)) {
            if (v.type.equals("PHONE")) return v.value;
        }
        if (strict) return null;
        for (String candidate : PhoneCandidates.splitCandidates(text)) {
            if (MOBILE.matcher(candidate).matches()) return candidate;
        }
        return null;
    }

    /**
     * The strong hits among a frame's boxes (score at least 0.03; Devanagari text is transliterated first). A core
     * value (phone, e-mail, UPI id) is strong when the box is legible (strength at least 0.6 or measured
     * confidence at least 0.7). A bare number of 4 or more digits is strong when its digits were spoken on either
     * side, or when speech of the last 60 s asked for contact details. The same value of a side is reported once
     * per CAMERA_REPEAT_MS.
     */
    public ArrayList<StrongHit> findStrong(ScanFrame frame, kotlin.jvm.functions.Function1<Long, List<String>> speechSince,
                                           kotlin.jvm.functions.Function1<String, List<String>> spokenPieces, TraceSink trace) {
        ArrayList<StrongHit> hits = new ArrayList<>();
        Boolean asked = null;
        for (int script = 0; script < 2; script++) {
            for (TextBox box : script == 0 ? frame.latin : frame.devanagari) {
                if (box.score() < 0.03f) continue;
                String text = script == 0 ? box.text : frame.toLatin.invoke(box.text);
                List<PolicyValue> values = ValueExtractor.extract(text);
                ArrayList<PolicyValue> matches = new ArrayList<>();
                for (PolicyValue v : values) {
                    boolean strong;
                    if (PiiRules.coreTypes.contains(v.type)) {
                        strong = box.strength >= 0.6f || box.confidence >= 0.7f;
                    } else if (v.value.length() >= 4) {
                        strong = false;
                        for (String side : new String[]{"HOST", "USER"}) {
                            for (String piece : spokenPieces.invoke(side)) {
                                if (piece.length() >= 4 && (v.value.contains(piece) || piece.contains(v.value))) strong = true;
                            }
                        }
                        if (!strong) {
                            if (asked == null) {
                                asked = false;
                                for (String line : speechSince.invoke(frame.timestamp - 60000L)) {
                                    if (PiiRules.askPattern.containsMatchIn(line.toLowerCase(Locale.ROOT))) asked = true;
                                }
                            }
                            strong = asked;
                        }
                    } else {
                        strong = false;
                    }
                    if (!strong) continue;
                    String key = frame.side + "|" + v.type + "|" + v.value;
                    synchronized (cameraHits) {
                        Long last = cameraHits.get(key);
                        if (last != null && frame.timestamp - last < CAMERA_REPEAT_MS && frame.timestamp >= last) {
                            if (trace != null) trace.log("seen " + v.type + " again, not reported");
                            continue;
                        }
                        if (cameraHits.size() > 500) cameraHits.clear();
                        cameraHits.put(key, frame.timestamp);
                    }
                    matches.add(v);
                }
                if (trace != null && !values.isEmpty()) {
                    trace.log("\"" + StringsKt.take(text, 60) + "\" values=" + values + " strength="
                            + String.format(Locale.ROOT, "%.2f", box.strength) + (matches.isEmpty() ? " -> weak" : " -> strong"));
                }
                if (!matches.isEmpty()) {
                    hits.add(new StrongHit(script == 0 ? "OCR_LATIN" : "OCR_DEVANAGARI", text, matches, frame.timestamp));
                }
            }
        }
        return hits;
    }

    /** The cleaned STT lines of both sides that started at or after sinceMs (epoch ms), oldest first. */
    public List<String> speechSince(long sinceMs) {
        ArrayList<String> lines = new ArrayList<>();
        synchronized (recentSpeech) {
            for (Object it : recentSpeech) {
                Triple line = (Triple) it;
                if (((Number) line.getFirst()).longValue() >= sinceMs) lines.add((String) line.getThird());
            }
        }
        return lines;
    }

    /** The numbers (3 or more digits, written or spoken in words) in the recent STT lines of one side. */
    public List<String> spokenPieces(String side) {
        ArrayList<String> texts = new ArrayList<>();
        synchronized (recentSpeech) {
            for (Object it : recentSpeech) {
                Triple line = (Triple) it;
                if (side.equals(line.getSecond())) texts.add((String) line.getThird());
            }
        }
        ArrayList<String> pieces = new ArrayList<>();
        for (String text : texts) {
            for (PolicyValue v : ValueExtractor.extract(text)) {
                if ((v.type.equals("PHONE") || v.type.equals("NUMBER")) && v.value.length() >= 3) pieces.add(v.value);
            }
        }
        return pieces;
    }
    // --- end camera helpers ---
}
