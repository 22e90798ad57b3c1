/*
 * Tracks the Bluetooth headset proxy for IncomingCallRingerService. When the HEADSET profile
 * (value 1) connects, the proxy is stored in the service's static bluetoothHeadset field; when
 * that profile disconnects, the field is cleared. Events for other profiles are ignored.
 */
package app.call;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import kotlin.jvm.internal.Intrinsics;

import renvevex.com.android.IncomingCallRingerService;

public final class BluetoothHeadsetListener implements BluetoothProfile.ServiceListener {
    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        Intrinsics.checkNotNullParameter(proxy, "proxy");
        if (profile == 1) {
            // A proxy of another type stores null rather than failing on a cast.
            IncomingCallRingerService.bluetoothHeadset = proxy instanceof BluetoothHeadset ? (BluetoothHeadset) proxy : null;
        }
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceDisconnected(int profile) {
        if (profile == 1) {
            IncomingCallRingerService.bluetoothHeadset = null;
        }
    }
}
