/*
 * One call's open evidence log: the file its events are appended to, the keys already recorded
 * (side|source|normalized text) and the counts the caps are checked against.
 */
package app.chat.share;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class EvidenceSink {
    public final String callId;
    /** events.jsonl in the call's capture directory. */
    public final File file;
    public final Set<String> seenKeys = new HashSet<>();
    public int entryCount;
    public int ocrCount;
    /** Set when the call ended; nothing more is written. */
    public boolean discarded;

    public EvidenceSink(String callId, File file) {
        this.callId = callId;
        this.file = file;
    }
}
