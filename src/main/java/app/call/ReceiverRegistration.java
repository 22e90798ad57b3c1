/*
 * Registers a receiver for the app's own broadcasts on API 33+, where the exported flag must be
 * given; the broadcasts come from this app's PendingIntents, so the receiver is not exported.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistration {
    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
