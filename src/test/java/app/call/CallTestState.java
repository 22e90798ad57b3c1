/*
 * Each test calls reset() first in setUp, as TelecomCallTest does. It assigns the static fields
 * directly, so a static field added to any of these classes has to be cleared here too, or it
 * leaks into the next test.
 */
package app.call;

import renvevex.com.android.IncomingCallRingerService;
import renvevex.com.android.MainActivity;

/** Clears the process-wide call state that Robolectric keeps from one test to the next. */
public final class CallTestState {
    public static void reset() {
        TelecomRingManager.connections.clear();
        TelecomRingManager.answeredCallIds.clear();
        TelecomRingManager.declinedCallIds.clear();
        TelecomRingManager.tapCallIds.clear();
        TelecomRingManager.dartChannel = null;
        TelecomRingManager.receiverRegistered = false;
        SwipeExitManager.swipeScheduled = false;
        SwipeExitManager.pendingStop = null;
        SwipeExitManager.inCall = false;
        BackgroundDiag.active = false;
        IncomingCallRingerService.instance = null;
        IncomingCallRingerService.currentCallId = null;
        IncomingCallRingerService.bluetoothHeadset = null;
        MainActivity.pipChannel = null;
    }
}
