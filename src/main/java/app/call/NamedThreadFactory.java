/*
 * Makes the app's named background threads, the name picked by kind: 6 the turn transcriber's
 * worker, 10 the PII maintenance scheduler. Threads are daemons at background priority.
 */
package app.call;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, kind == 6 ? "lorrilio-stt" : kind == 10 ? "pii-maintenance" : "app-worker-" + kind);
        thread.setDaemon(true);
        return thread;
    }
}
