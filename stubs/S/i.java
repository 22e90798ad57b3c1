/*
 * Stands for CameraX's GLUtils checks (minified S.i): d = checkInitializedOrThrow, c =
 * checkGlThreadOrThrow.
 */
package S;

import java.util.concurrent.atomic.AtomicBoolean;

public final class i {
    private i() {
    }

    public static void d(AtomicBoolean initialized, boolean expected) {
        if (initialized.get() != expected) {
            throw new IllegalStateException(expected ? "OpenGlRenderer is not initialized" : "OpenGlRenderer is already initialized");
        }
    }

    public static void c(Thread glThread) {
        if (Thread.currentThread() != glThread) {
            throw new IllegalStateException("Method call must be on the GL thread");
        }
    }
}
