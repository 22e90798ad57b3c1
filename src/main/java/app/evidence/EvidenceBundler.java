/*
 * Assembles one incident's evidence package directory from a call's stored data. A time window
 * around the session is cut out of stored audio segments into a stereo WAV, flagged camera frames
 * are deduplicated and copied, transcript turns and detections are collected, and a manifest.json
 * ties the files together. buildEvidencePackage drives the flow: extractAudioWindow and encodeWav
 * handle audio, selectFrames (using normalizeOcrText, extractTokens and levenshteinDistance) picks
 * frames, and loadTranscript and detectionToJson handle text. Everything goes into a ".tmp"
 * directory through writeFileAtomically, with the manifest last, and only then is renamed into
 * place. A directory holding a manifest is therefore treated as finished.
 */
package app.evidence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lorrilio.IndexedFileFilter;
import app.chat.share.CallSession;
import app.chat.share.EvidenceDetection;
import app.chat.share.StringAtIndex;
import app.compare.ComparatorAdapter;
import app.pii.BoundFunctionReference;
import app.sort.SortComparators;
import app.tasks.DispatchFunction;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Holds only static helpers and keeps no instance state, so each method depends solely on its
 * arguments and the file system.
 */
public abstract class EvidenceBundler {
    /**
     * Sample rate of the audio extractAudioWindow cuts and encodeWav writes; the manifest's audio
     * entry reports it.
     */
    private static final int AUDIO_SAMPLE_RATE = 16000;

    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes, compared against the combined size of the
     * evidence_out and evidence_held trees.
     */
    private static final long MAX_UNSENT_BYTES = 200 * 1024 * 1024L;

    /**
     * Builds the package for an incident and returns its directory. An existing
     * package for the same incidentId is kept and returned as it is. Returns null
     * when the unsent packages exceed the storage cap or when building fails.
     */
    public static File buildEvidencePackage(CallSession session, File filesDir,
                                            Map<String, String> info, long createdAtMs,
                                            BoundFunctionReference rotate, DispatchFunction log,
                                            File outDir) {
        List<EvidenceDetection> events = session.events;
        String callId = session.callId;
        outDir.mkdirs();
        String incidentId = session.incidentId;
        File pkg = new File(outDir, incidentId);
        // The manifest is the last file written into the temporary directory before the rename, so
        // its presence marks a complete package that is returned without rebuilding.
        if (new File(pkg, "manifest.json").isFile()) return pkg;
        // The cap counts everything not yet sent across both directories, not just this incident,
        // so one large backlog blocks all new packages until it shrinks.
        long unsent = directorySize(new File(filesDir, "evidence_out"))
                + directorySize(new File(filesDir, "evidence_held"));
        if (unsent > MAX_UNSENT_BYTES) {
            log.write("[EVIDENCE] package " + incidentId + " skipped: unsent packages exceed 200 MB");
            return null;
        }
        File tmp = new File(outDir, incidentId + ".tmp");
        // Clears leftovers of an earlier failed attempt so stale frames or audio cannot leak into
        // this package.
        FilesKt.deleteRecursively(tmp);
        tmp.mkdirs();
        try {
            long startedAt = session.startedAt;
            // The window extends 25 s on both sides of the session; for startedAt 100,000 and
            // endedAt 130,000 it runs from 75,000 to 155,000, i.e. 80 s.
            long from = startedAt - 25000L;
            long to = session.endedAt + 25000L;
            // A null shard means no audio and no frames; the package is still built with
            // transcript and detections only.
            File shard = EvidenceStorage.shardDir(filesDir, callId);

            JSONObject audioRef = null;
            short[] pcm = shard == null ? null : extractAudioWindow(from, to, new File(shard, "audio"));
            if (pcm != null) {
                // Zero-filled gaps between segments end up in the WAV as silence, because
                // extractAudioWindow only overwrites the parts that segments cover.
                writeFileAtomically(new File(tmp, "audio.wav"), encodeWav(pcm));
                audioRef = new JSONObject()
                        .put("name", "audio.wav")
                        .put("sampleRate", AUDIO_SAMPLE_RATE)
                        .put("channels", 2)
                        .put("left", "HOST")
                        .put("right", "USER")
                        .put("startMs", from)
                        .put("durationMs", to - from);
            }

            List<EvidenceDetection> ocrEvents = new ArrayList<>();
            for (EvidenceDetection e : events) {
                // The prefix test is case-sensitive, so "OCR_LATIN" matches but "ocr" does not; QR
                // must match exactly.
                if (StringsKt.startsWith(e.source, "OCR", false) || Intrinsics.areEqual(e.source, "QR")) {
                    ocrEvents.add(e);
                }
            }
            List<Pair<Long, String>> frameKeys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ocrEvents, 10));
            for (EvidenceDetection e : ocrEvents) {
                frameKeys.add(new Pair<>(e.atEpochMs, e.side));
            }
            // Frames are matched to detections by exact timestamp and side, so a detection only
            // flags a frame whose sidecar carries the identical atEpochMs.
            Set<Pair<Long, String>> flaggedKeys = CollectionsKt.toSet(frameKeys);
            // OCR detections grouped by the frame (time and side) they were read from
            LinkedHashMap<Pair<Long, String>, List<EvidenceDetection>> byFrame = new LinkedHashMap<>();
            for (EvidenceDetection e : ocrEvents) {
                Pair<Long, String> key = new Pair<>(e.atEpochMs, e.side);
                List<EvidenceDetection> group = byFrame.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    byFrame.put(key, group);
                }
                group.add(e);
            }
            // One text string per flagged frame, the detections joined with single spaces;
            // selectFrames drops a candidate whenever a compared frame has no entry here.
            LinkedHashMap<Pair<Long, String>, String> ocrTextByFrame = new LinkedHashMap<>(MapsKt.mapCapacity(byFrame.size()));
            for (Map.Entry<Pair<Long, String>, List<EvidenceDetection>> entry : byFrame.entrySet()) {
                ocrTextByFrame.put(entry.getKey(), CollectionsKt.joinToString(entry.getValue(), " ", "", "", -1, "...", new DispatchFunction(6)));
            }
            JSONArray framesJson = new JSONArray();
            List<JSONObject> frames = shard == null ? null : selectFrames(new File(shard, "frames"), from, to, flaggedKeys, ocrTextByFrame);
            if (frames == null) {
                frames = CollectionsKt.emptyList();
            }
            for (JSONObject frame : frames) {
                // The sidecar's "file" is resolved inside the same frames directory; a frame whose
                // image is gone is skipped and never appears in the manifest.
                File src = new File(new File(shard, "frames"), frame.optString("file"));
                if (src.isFile()) {
                    long atMs = frame.optLong("atEpochMs");
                    String side = frame.optString("side");
                    // The name depends only on time and side, which is also the key used for
                    // flagging, so it is unique per detection key.
                    String name = "frame_" + atMs + "_" + side + ".jpg";
                    byte[] jpg = FilesKt.readBytes(src);
                    try {
                        int rot = frame.optInt("rotation", 0);
                        // Any multiple of 360, including 0 and -360, leaves the bytes untouched;
                        // negative angles such as -90 are passed on to the rotator.
                        if (rot % 360 != 0) {
                            jpg = (byte[]) rotate.invoke(jpg, rot);
                        }
                    } catch (Throwable ignored) {
                    }
                    writeFileAtomically(new File(tmp, name), jpg);
                    framesJson.put(new JSONObject()
                            .put("name", name)
                            .put("side", side)
                            .put("atEpochMs", atMs)
                            .put("flagged", flaggedKeys.contains(new Pair<>(atMs, side)))
                            .put("qr", frame.optJSONArray("qr") == null ? new JSONArray() : frame.optJSONArray("qr"))
                            .put("ocrLatin", frame.optString("ocrLatin"))
                            .put("ocrDevanagariInEnglishLetters", frame.optString("ocrDevanagariInEnglishLetters")));
                }
            }
            // The transcript starts 40 s before the session, 15 s earlier than the audio and frame
            // window, but ends at the same point.
            JSONArray transcript = loadTranscript(startedAt - 40000L, to,
                    new File(new File(filesDir, "call_turns"), EvidenceStorage.turnsDirName(callId)));

            List<JSONObject> detectionsJson = new ArrayList<>();
            // Detections are sorted before serializing so the manifest lists them in a stable
            // order regardless of how the session collected them.
            for (EvidenceDetection d : CollectionsKt.sortedWith(events, new SortComparators(7))) {
                detectionsJson.add(detectionToJson(d));
            }
            JSONObject manifest = new JSONObject()
                    .put("version", 1)
                    .put("incidentId", incidentId)
                    .put("callId", callId)
                    .put("detectedAt", session.startedAt)
                    .put("windowStartMs", from)
                    .put("windowEndMs", to)
                    .put("createdAt", createdAtMs)
                    .put("detections", new JSONArray(detectionsJson))
                    .put("transcript", transcript)
                    .put("frames", framesJson)
                    .put("audio", audioRef == null ? JSONObject.NULL : audioRef);
            // Added after the built fields, so an info key such as "version" or "callId" replaces
            // the computed value.
            for (Map.Entry<String, String> kv : info.entrySet()) {
                manifest.put(kv.getKey(), kv.getValue());
            }
            File manifestFile = new File(tmp, "manifest.json");
            // Indented by two spaces for readability; the text is encoded as UTF-8 before writing.
            String manifestText = manifest.toString(2);
            byte[] manifestBytes = manifestText.getBytes(Charsets.UTF_8);
            writeFileAtomically(manifestFile, manifestBytes);
            // The old directory is removed first because File.renameTo does not reliably replace
            // an existing directory; between these two steps no package exists under this name.
            FilesKt.deleteRecursively(pkg);
            if (!tmp.renameTo(pkg)) throw new IllegalStateException("rename failed");
            return pkg;
        } catch (Throwable t) {
            log.write("[EVIDENCE] package " + incidentId + " failed: " + t.getMessage());
            FilesKt.deleteRecursively(tmp);
            return null;
        }
    }

    /**
     * Each intent becomes {label, score} with the score narrowed to float, and each value becomes
     * {type, masked}. A detection with intent ("scam", 0.93) gives intents
     * [{"label":"scam","score":0.93}]. Elements that are not kotlin Pairs throw
     * ClassCastException, which buildEvidencePackage's catch turns into a failed package.
     */
    public static JSONObject detectionToJson(EvidenceDetection d) throws JSONException {
        JSONObject json = new JSONObject().put("atEpochMs", d.atEpochMs).put("side", d.side).put("source", d.source);
        Iterable<?> intents = d.intents;
        List<JSONObject> intentsJson = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(intents, 10));
        for (Object o : intents) {
            Pair<?, ?> intent = (Pair<?, ?>) o;
            intentsJson.add(new JSONObject().put("label", intent.getFirst())
                    .put("score", ((Number) intent.getSecond()).floatValue()));
        }
        JSONObject withIntents = json.put("intents", new JSONArray(intentsJson));
        Iterable<?> values = d.values;
        List<JSONObject> valuesJson = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
        for (Object o : values) {
            Pair<?, ?> value = (Pair<?, ?>) o;
            valuesJson.add(new JSONObject().put("type", value.getFirst())
                    .put("masked", value.getSecond()));
        }
        return withIntents.put("values", new JSONArray(valuesJson)).put("text", d.text);
    }

    /** Total length of all files below the directory. */
    public static long directorySize(File dir) {
        // Walks the tree top-down and sums File.length of every entry the filter lets through; an
        // absent tree contributes no file data.
        Iterator<File> files = SequencesKt.filter(FilesKt.walkTopDown(dir), new DispatchFunction(5)).iterator();
        long total = 0L;
        while (files.hasNext()) {
            total += files.next().length();
        }
        return total;
    }

    /** Transcript turns whose start falls in the window. */
    public static JSONArray loadTranscript(long fromMs, long toMs, File turnsDir)
            throws JSONException {
        // Files that cannot be read or parsed as JSON are silently dropped rather than failing the
        // whole transcript.
        File[] files = turnsDir.listFiles(new IndexedFileFilter(10));
        if (files == null) files = new File[0];
        List<JSONObject> turns = new ArrayList<>();
        for (File f : files) {
            JSONObject turn;
            try {
                String raw = FilesKt.readText(f, Charsets.UTF_8);
                turn = new JSONObject(raw);
            } catch (Throwable e) {
                turn = null;
            }
            if (turn != null) turns.add(turn);
        }
        ArrayList<Triple<Long, String, String>> lines = new ArrayList<>();
        for (JSONObject turn : turns) {
            String text = StringsKt.trim(turn.optString("text")).toString();
            long sessionStart = turn.optLong("sessionStartEpochMs", 0);
            Triple<Long, String, String> line = null;
            // Turns with blank text or without a positive sessionStartEpochMs are skipped, since
            // no absolute time can be computed for them.
            if (!text.isEmpty() && sessionStart > 0) {
                // startMs is relative to the session; with sessionStartEpochMs 1,000,000 and
                // startMs 2,500 the turn sits at 1,002,500, and both window ends are inclusive.
                long at = turn.optLong("startMs") + sessionStart;
                if (fromMs <= at && at <= toMs) {
                    line = new Triple<>(at,
                            Intrinsics.areEqual(turn.optString("speaker"), "LOCAL") ? "HOST" : "USER",
                            text);
                }
            }
            if (line != null) lines.add(line);
        }
        JSONArray out = new JSONArray();
        for (Triple<Long, String, String> line : CollectionsKt.sortedWith(lines, new SortComparators(8))) {
            out.put(new JSONObject()
                    .put("atEpochMs", line.getFirst())
                    .put("side", line.getSecond())
                    .put("text", line.getThird()));
        }
        return out;
    }

    /**
     * The retained frames: in the window, named by a sidecar, flagged by a detection,
     * and at most 12. A frame is dropped when it looks like an already kept frame of
     * the same side (close d-hash, or similar OCR/QR text) and the detected text of
     * both frames is missing, contained in one another or within 40% edit distance.
     */
    public static List<JSONObject> selectFrames(File framesDir, long fromMs, long toMs,
                                                Set<Pair<Long, String>> flaggedKeys,
                                                LinkedHashMap<Pair<Long, String>, String> ocrText)
            throws IOException {
        // Returns early without touching the directory, since only flagged frames can ever be
        // kept.
        if (flaggedKeys.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        File[] files = framesDir.listFiles(new IndexedFileFilter(9));
        if (files == null) files = new File[0];
        List<JSONObject> sidecars = new ArrayList<>();
        for (File f : files) {
            JSONObject json;
            try {
                String raw = FilesKt.readText(f, Charsets.UTF_8);
                json = new JSONObject(raw);
            } catch (Throwable e) {
                json = null;
            }
            if (json != null) sidecars.add(json);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject frame : sidecars) {
            long atMs = frame.optLong("atEpochMs");
            // Both window ends are inclusive, and a sidecar without a "file" name is dropped
            // because there would be nothing to copy.
            if (fromMs <= atMs && atMs <= toMs && !frame.optString("file").isEmpty()) {
                found.add(frame);
            }
        }
        ArrayList<JSONObject> flagged = new ArrayList<>();
        for (JSONObject frame : found) {
            Pair<Long, String> key = new Pair<>(frame.optLong("atEpochMs"), frame.optString("side"));
            if (flaggedKeys.contains(key)) flagged.add(frame);
        }
        SortComparators order = new SortComparators(9);
        List<JSONObject> ordered = CollectionsKt.sortedWith(flagged, new ComparatorAdapter(order, 1));

        ArrayList<JSONObject> kept = new ArrayList<>();
        outer:
        for (JSONObject frame : ordered) {
            // The cap is checked before comparing, so later candidates in the sorted order are
            // never considered once 12 are kept.
            if (kept.size() >= 12) break;
            for (JSONObject keptFrame : kept) {
                if (!Intrinsics.areEqual(keptFrame.optString("side"), frame.optString("side"))) continue;
                Long h1 = DhashParser.parse(keptFrame.optString("dhash"));
                Long h2 = DhashParser.parse(frame.optString("dhash"));
                // Hashes are treated as 64-bit values; at most 10 differing bits counts as the
                // same picture, and an unparsable hash on either side never counts as alike.
                boolean alike = h1 != null && h2 != null && Long.bitCount(h2 ^ h1) <= 10;
                if (!alike) {
                    String n1 = normalizeOcrText(keptFrame);
                    String n2 = normalizeOcrText(frame);
                    // Short texts (under six letters or digits) carry too little to compare, so
                    // this kept frame is not used to reject the candidate.
                    if (n1.length() < 6 || n2.length() < 6) continue;
                    if (!n1.equals(n2)) {
                        Set<String> t1 = extractTokens(keptFrame);
                        Set<String> t2 = extractTokens(frame);
                        List<String> only1 = new ArrayList<>();
                        for (String token : t1) {
                            if (!t2.contains(token)) only1.add(token);
                        }
                        String d1 = CollectionsKt.joinToString(only1, "", "", "", -1, "...", null);
                        List<String> only2 = new ArrayList<>();
                        for (String token : t2) {
                            if (!t1.contains(token)) only2.add(token);
                        }
                        String d2 = CollectionsKt.joinToString(only2, "", "", "", -1, "...", null);
                        int maxLen = Math.max(d1.length(), d2.length());
                        // Compares only the tokens unique to each side. For differences "abc" and
                        // "abd", maxLen is 3 and the limit 1.2, and distance 1 passes on to the
                        // text check. Identical token sets (maxLen 0) also pass; a larger distance
                        // moves on to the next kept frame.
                        if (maxLen != 0 && !(levenshteinDistance(d1, d2) <= maxLen * 0.4)) continue;
                    }
                }
                String prev = ocrText.get(new Pair<>(keptFrame.optLong("atEpochMs"), keptFrame.optString("side")));
                String cur = ocrText.get(new Pair<>(frame.optLong("atEpochMs"), frame.optString("side")));
                // A missing detection text for either frame drops the candidate outright, not just
                // this comparison.
                if (prev == null || cur == null) continue outer;
                String prevLower = prev.toLowerCase(Locale.ROOT);
                StringBuilder prevFiltered = new StringBuilder();
                for (int i = 0; i < prevLower.length(); i++) {
                    char c = prevLower.charAt(i);
                    if (Character.isLetterOrDigit(c)) prevFiltered.append(c);
                }
                String p0 = prevFiltered.toString();
                String curLower = cur.toLowerCase(Locale.ROOT);
                StringBuilder curFiltered = new StringBuilder();
                for (int i = 0; i < curLower.length(); i++) {
                    char c = curLower.charAt(i);
                    if (Character.isLetterOrDigit(c)) curFiltered.append(c);
                }
                String c0 = curFiltered.toString();
                // Empty text, containment either way, or edit distance within 40% of the longer
                // string all count as a repeat. For "pay500" and "pay5000" containment already
                // drops the candidate; otherwise the next kept frame is checked.
                if (p0.isEmpty() || c0.isEmpty()
                        || StringsKt.contains(p0, c0, false) || StringsKt.contains(c0, p0, false)
                        || levenshteinDistance(p0, c0) <= Math.max(p0.length(), c0.length()) * 0.4) {
                    continue outer;
                }
            }
            kept.add(frame);
        }
        // Kept frames are re-sorted before returning, so callers get a fixed order independent of
        // the selection order.
        return CollectionsKt.sortedWith(kept, new SortComparators(10));
    }

    /**
     * Single-row dynamic programming: dp[j] holds the distance from the first i characters of s to
     * the first j of t, and prev carries the diagonal value from the previous row. Time is |s|·|t|
     * and memory |t|+1; "kitten" against "sitting" gives 3, and an empty s gives t.length().
     */
    public static int levenshteinDistance(String s, String t) {
        int[] dp = new int[t.length() + 1];
        for (int j = 0; j < dp.length; j++) dp[j] = j;
        for (int i = 1; i <= s.length(); i++) {
            int prev = dp[0];
            dp[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cur = dp[j];
                int sub = prev + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1);
                // Takes the minimum of deletion (cur + 1), insertion (dp[j - 1] + 1) and
                // substitution or match (the diagonal plus 0 or 1).
                dp[j] = Math.min(cur + 1, Math.min(dp[j - 1] + 1, sub));
                prev = cur;
            }
        }
        return dp[t.length()];
    }

    /** OCR and QR text of a frame, lowercased, letters and digits only. */
    public static String normalizeOcrText(JSONObject frame) {
        JSONArray qrs = frame.optJSONArray("qr");
        // QR payloads are joined with spaces, but the filter below removes the spaces, so word
        // boundaries vanish: "Pay 500" becomes "pay500".
        String qr = qrs == null ? "" : CollectionsKt.joinToString(RangesKt.until(0, qrs.length()), " ", "", "", -1, "...", new StringAtIndex(qrs, 0));
        String lower = (frame.optString("ocrLatin") + " " + qr).toLowerCase(Locale.ROOT);
        StringBuilder filtered = new StringBuilder();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) filtered.append(c);
        }
        return filtered.toString();
    }

    /** Distinct lowercased words of a frame's OCR and QR text. */
    public static Set<String> extractTokens(JSONObject frame) {
        JSONArray qrs = frame.optJSONArray("qr");
        String qr = qrs == null ? "" : CollectionsKt.joinToString(RangesKt.until(0, qrs.length()), " ", "", "", -1, "...", new StringAtIndex(qrs, 1));
        String lower = (frame.optString("ocrLatin") + " " + qr).toLowerCase(Locale.ROOT);
        // Runs of anything other than letters and digits split the text, so "UPI: abc@x" yields
        // parts "upi", "abc" and "x".
        Pattern pat = Pattern.compile("[^\\p{L}\\p{N}]+");
        Matcher m = pat.matcher(lower);
        final List<String> parts;
        // With no separator at all, the whole lowercased string is the single part.
        if (!m.find()) {
            parts = CollectionsKt.listOf(lower);
        } else {
            ArrayList<String> split = new ArrayList<>(10);
            int last = 0;
            do {
                split.add(lower.subSequence(last, m.start()).toString());
                last = m.end();
            } while (m.find());
            // The tail after the last separator is always added, which gives an empty part when
            // the text ends in a separator; such parts are filtered out below.
            split.add(lower.subSequence(last, lower.length()).toString());
            parts = split;
        }
        ArrayList<String> tokens = new ArrayList<>();
        for (String token : parts) {
            if (token.length() > 0) tokens.add(token);
        }
        // Kotlin's toSet keeps first-seen order, which fixes the order in which selectFrames joins
        // the differing tokens.
        return CollectionsKt.toSet(tokens);
    }

    /**
     * Interleaved stereo 16 kHz samples covering the window, copied from the
     * overlapping audio segments. Returns null when no segment covers the window.
     */
    public static short[] extractAudioWindow(long fromMs, long toMs, File audioDir) {
        if (toMs <= fromMs) return null;
        final long samplesPerSecond = AUDIO_SAMPLE_RATE;
        // One stereo frame per 1/16 ms; an 80,000 ms window gives 1,280,000 frames and an array of
        // 2,560,000 shorts, zero-filled by default.
        int frames = (int) ((toMs - fromMs) * samplesPerSecond / 1000);
        short[] stereo = new short[frames * 2];
        File[] files = audioDir.listFiles(new IndexedFileFilter(8));
        if (files == null) files = new File[0];
        ArrayList<Pair<Long, File>> segments = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            // Segment files are named by their start time in epoch milliseconds, for example
            // "1700.wav"; names that do not parse as a number are ignored.
            Number startMs = StringsKt.toLongOrNull(StringsKt.removeSuffix(name, ".wav"));
            Pair<Long, File> segment = startMs == null ? null : new Pair<>(startMs.longValue(), f);
            if (segment != null) segments.add(segment);
        }
        ArrayList<Pair<Long, File>> overlapping = new ArrayList<>();
        for (Pair<Long, File> segment : segments) {
            long start = segment.getFirst();
            // Each segment is assumed to span 5,000 ms from its start, so one starting up to 5 s
            // before the window still overlaps.
            if (start < toMs && start + 5000 > fromMs) {
                overlapping.add(segment);
            }
        }
        boolean any = false;
        // Segments are copied in the sorted order, and where two overlap, the later one overwrites
        // the samples of the earlier.
        for (Pair<Long, File> segment : CollectionsKt.sortedWith(overlapping, new SortComparators(6))) {
            long start = segment.getFirst();
            byte[] bytes = FilesKt.readBytes(segment.getSecond());
            // A file of header only, or shorter, has no samples and is skipped.
            if (bytes.length <= 44) {
                continue;
            }
            // skip the 44-byte WAV header
            ByteBuffer raw = ByteBuffer.wrap(bytes, 44, bytes.length - 44);
            raw.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer samples = raw.asShortBuffer();
            // Counts whole stereo frames; a trailing odd sample is ignored.
            int total = samples.remaining() / 2;
            // The segment's offset into the window in frames; a segment starting 2 s before the
            // window gives -32,000, so srcFrom becomes 32,000 and copying begins 2 s into the
            // segment.
            int dstAt = (int) ((start - fromMs) * samplesPerSecond / 1000);
            int srcFrom = Math.max(0, -dstAt);
            // Clips the copy to whichever ends first, the segment or the window.
            int srcTo = Math.min(total, frames - dstAt);
            if (srcTo <= srcFrom) continue;
            samples.position(srcFrom * 2);
            samples.get(stereo, (dstAt + srcFrom) * 2, (srcTo - srcFrom) * 2);
            any = true;
        }
        // Null only when no segment contributed samples, which lets the caller omit the audio
        // entry.
        return any ? stereo : null;
    }

    /** 16-bit stereo PCM at 16 kHz behind a 44-byte WAV header. */
    public static byte[] encodeWav(short[] stereoPcm) {
        // Two bytes per sample, so one second of stereo (32,000 shorts) gives 64,000 data bytes
        // and a 64,044-byte file.
        int dataSize = stereoPcm.length * 2;
        ByteBuffer out = ByteBuffer.allocate(dataSize + 44);
        out.order(ByteOrder.LITTLE_ENDIAN);
        Charset charset = Charsets.UTF_8;
        byte[] riff = "RIFF".getBytes(charset);
        // The RIFF size excludes the first 8 bytes, hence the data size plus the other 36 header
        // bytes.
        out.put(riff).putInt(dataSize + 36);
        byte[] wave = "WAVE".getBytes(charset);
        out.put(wave);
        byte[] fmt = "fmt ".getBytes(charset);
        // A 16-byte fmt chunk, format 1 (PCM) and 2 channels.
        out.put(fmt).putInt(16).putShort((short) 1).putShort((short) 2);
        // Byte rate is 16,000 × 2 channels × 2 bytes = 64,000, and block align is 4 bytes per
        // stereo frame at 16 bits.
        out.putInt(AUDIO_SAMPLE_RATE).putInt(AUDIO_SAMPLE_RATE * 2 * 2).putShort((short) 4).putShort((short) 16);
        byte[] data = "data".getBytes(charset);
        out.put(data).putInt(dataSize);
        // The short view starts at the current position 44 and inherits little-endian order, so
        // the samples land right after the header.
        out.asShortBuffer().put(stereoPcm);
        return out.array();
    }

    /** Writes to a ".part" file beside the destination, syncs it, then renames it over the destination. */
    public static void writeFileAtomically(File dst, byte[] bytes) throws IOException {
        // The parent directory must already exist; the ".part" name keeps a half-written file from
        // ever carrying the final name.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            // Forces the bytes to storage before the rename, so the final name never points at
            // unsynced data.
            out.getFD().sync();
        }
        // A failed rename removes the ".part" file and throws, which buildEvidencePackage treats
        // as a failed package.
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IllegalStateException("rename failed: " + dst.getName());
        }
    }
}
