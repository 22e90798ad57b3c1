/*
 * The app's orderings, chosen by kind: 1 model files by size then name (the best model last),
 * 3 files by name, 4 (turn start, json, wav) triples newest first, 6 (start, file) pairs and
 * 8 (time, side, text) triples by time, 7 evidence detections by time, 9 evidence frames with
 * the most OCR text first, 10 evidence frames by time then side, 17 (label, score) pairs best
 * score first.
 */
package app.sort;

import app.chat.share.EvidenceDetection;
import app.evidence.EvidenceBundler;

import org.json.JSONObject;

import java.io.File;
import java.util.Comparator;

import kotlin.Pair;
import kotlin.Triple;

public final class SortComparators implements Comparator<Object> {
    private final int kind;

    public SortComparators(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 1: {
                int bySize = Long.compare(((File) a).length(), ((File) b).length());
                return bySize != 0 ? bySize : ((File) a).getName().compareTo(((File) b).getName());
            }
            case 3:
                return ((File) a).getName().compareTo(((File) b).getName());
            case 4:
                return Long.compare(((Number) ((Triple) b).getFirst()).longValue(), ((Number) ((Triple) a).getFirst()).longValue());
            case 6:
                return Long.compare(((Number) ((Pair) a).getFirst()).longValue(), ((Number) ((Pair) b).getFirst()).longValue());
            case 7:
                return Long.compare(((EvidenceDetection) a).atEpochMs, ((EvidenceDetection) b).atEpochMs);
            case 8:
                return Long.compare(((Number) ((Triple) a).getFirst()).longValue(), ((Number) ((Triple) b).getFirst()).longValue());
            case 9:
                return Integer.compare(EvidenceBundler.normalizeOcrText((JSONObject) b).length(), EvidenceBundler.normalizeOcrText((JSONObject) a).length());
            case 10: {
                int byTime = Long.compare(((JSONObject) a).optLong("atEpochMs"), ((JSONObject) b).optLong("atEpochMs"));
                return byTime != 0 ? byTime : ((JSONObject) a).optString("side").compareTo(((JSONObject) b).optString("side"));
            }
            case 17: {
                int byScore = Float.compare(((Number) ((Pair) b).getSecond()).floatValue(), ((Number) ((Pair) a).getSecond()).floatValue());
                return byScore != 0 ? byScore : ((String) ((Pair) a).getFirst()).compareTo((String) ((Pair) b).getFirst());
            }
            default:
                throw new IllegalStateException("unknown comparator kind " + kind);
        }
    }
}
