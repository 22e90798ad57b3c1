/*
 * Stands for media3's NetworkTypeObserver: holds the last network type code (0 unknown, 1 offline,
 * 2 wifi, 3 2G, 4 3G, 5 4G, 6 cellular, 7 ethernet, 8 other, 9 5G SA, 10 5G NSA) and tells its
 * listeners when it changes. Its work runs on executor; creating it starts the observation
 * (TaskDispatcher kind 1).
 */
package app.task;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

public final class NetworkMonitor {
    public final Executor executor;
    public final List<IntConsumer> listeners = new CopyOnWriteArrayList<>();
    public int networkType;

    public NetworkMonitor(Context context, Executor executor) {
        this.executor = executor;
        executor.execute(new TaskDispatcher(1, this, context));
    }

    public void updateNetworkType(int type) {
        synchronized (this) {
            if (networkType == type) {
                return;
            }
            networkType = type;
        }
        for (IntConsumer listener : listeners) {
            listener.accept(type);
        }
    }
}
