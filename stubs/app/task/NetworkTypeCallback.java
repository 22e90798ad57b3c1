/*
 * Stands for media3 NetworkTypeObserver's API 31 display-info callback: an LTE connection that the
 * telephony display shows as 5G (NR NSA, NR NSA mmWave, NR advanced) is reported as 10, else 5.
 */
package app.task;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

final class NetworkTypeCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    private final NetworkMonitor monitor;

    NetworkTypeCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int override = info.getOverrideNetworkType();
        monitor.updateNetworkType(override == 3 || override == 4 || override == 5 ? 10 : 5);
    }
}
