/*
 * Reads the device's thermal headroom for the capability probe (PiiTaskRunner kind 4): how close
 * the device expects to be to severe throttling in FORECAST_SECONDS (1.0 = at the limit), NaN when
 * the platform has no reading, null when it cannot be read at all.
 */
package app.device;

import android.os.PowerManager;

public final class ThermalHeadroom {
    static final int FORECAST_SECONDS = 10;

    private ThermalHeadroom() {
    }

    public static Float read(PowerManager powerManager) {
        try {
            return powerManager.getThermalHeadroom(FORECAST_SECONDS);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
