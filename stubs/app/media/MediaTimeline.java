/*
 * Stands for media3's Timeline: its periods by uid, each with its start position in the window.
 * getPeriod(uid, out) fills out for that period (getPeriodByUid).
 */
package app.media;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaTimeline {
    public final Map<Object, Long> periodPositions = new LinkedHashMap<>();

    public MediaTimeline(Object... uidsAndPositions) {
        for (int i = 0; i + 1 < uidsAndPositions.length; i += 2) {
            periodPositions.put(uidsAndPositions[i], (Long) uidsAndPositions[i + 1]);
        }
    }

    public boolean isEmpty() {
        return periodPositions.isEmpty();
    }

    public PeriodInfo getPeriod(Object uid, PeriodInfo out) {
        Long position = periodPositions.get(uid);
        if (position == null) {
            throw new IllegalArgumentException("No period " + uid);
        }
        out.positionInWindow = position;
        return out;
    }
}
