/*
 * Stands for WebRTC's EGL 1.0 base: its shared EGL connection, released by EglConnection.a (the
 * connection's release lambda), which drops one reference of the connection.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public final class EglBase10Impl {
    private EglBase10Impl() {
    }

    public static final class EglConnection {
        public static final AtomicInteger references = new AtomicInteger();

        public static void a() {
            references.updateAndGet(count -> Math.max(0, count - 1));
        }
    }
}
