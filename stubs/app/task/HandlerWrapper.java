/*
 * Stands for media3's SystemHandlerWrapper: a Handler that TaskDispatcher posts to.
 */
package app.task;

import android.os.Handler;

public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
