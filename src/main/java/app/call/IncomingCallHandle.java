/*
 * What TelecomRingManager needs of a registered incoming call to release it: its Telecom state and
 * a release with a disconnect cause. TelecomConnection implements it.
 */
package app.call;

import android.telecom.DisconnectCause;

public interface IncomingCallHandle {
    int getState();

    void release(DisconnectCause cause);
}
