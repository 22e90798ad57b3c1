/*
 * Makes the worker thread of a FrameScanner (kind 2): a daemon thread named after the camera side, below normal
 * priority so the call's audio and video come first.
 */
package app.concurrent;

import app.scan.FrameScanner;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryImpl implements ThreadFactory {
    public final FrameScanner scanner;
    public final int kind;

    public ThreadFactoryImpl(FrameScanner scanner, int kind) {
        this.scanner = scanner;
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "scan-" + scanner.side.name());
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
