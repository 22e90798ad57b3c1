/*
 * Ends an incoming call that is still ringing when it runs (posted 95 s after the connection is
 * created): the connection is released as missed. An answered or ended call is left alone.
 */
package timeout;

import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import app.call.TelecomConnection;

public final class TimeoutRunnable implements Runnable {
    public final TelecomConnection connection;

    public TimeoutRunnable(TelecomConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection.getState() != Connection.STATE_RINGING) {
            return;
        }
        Log.i("TelecomConnection", "ring timeout callId=" + connection.callId);
        connection.release(new DisconnectCause(DisconnectCause.MISSED));
    }
}
