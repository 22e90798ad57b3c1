/*
 * Wraps a caught throwable as a failed result value (Kotlin's createFailure), so a caller can
 * hand back "failed" in place of a value and test for it later.
 */
package app.evidence;

import kotlin.ResultKt;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static Object failure(Throwable error) {
        return ResultKt.createFailure(error);
    }
}
