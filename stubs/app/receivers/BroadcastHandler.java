/*
 * Stands for media3 NetworkTypeObserver's connectivity receiver (a kind-switched receiver class):
 * kind 2 classifies the network again on the monitor's executor (TaskDispatcher kind 2) on each
 * connectivity broadcast.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.NetworkMonitor;
import app.task.TaskDispatcher;

public final class BroadcastHandler extends BroadcastReceiver {
    public final Object target;
    private final int kind;

    public BroadcastHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 2) {
            ((NetworkMonitor) target).executor.execute(new TaskDispatcher(2, this, context));
        }
    }
}
