/*
 * Closes a stream after a failure without hiding it: a failure to close is added to the original
 * throwable as suppressed (Kotlin's closeFinally).
 */
package app.evidence;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class StreamCloser {
    private StreamCloser() {
    }

    public static void closeSuppressed(Closeable stream, Throwable cause) {
        CloseableKt.closeFinally(stream, cause);
    }
}
