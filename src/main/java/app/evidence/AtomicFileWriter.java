/*
 * Writes a file so that its final name never shows partial content; the same write as
 * EvidenceBundler.writeFileAtomically, under the name the transcriber uses.
 */
package app.evidence;

import java.io.File;
import java.io.IOException;

public final class AtomicFileWriter {
    private AtomicFileWriter() {
    }

    public static void write(File dst, byte[] bytes) throws IOException {
        EvidenceBundler.writeFileAtomically(dst, bytes);
    }
}
