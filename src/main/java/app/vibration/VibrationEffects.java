/*
 * Builds the vibration effect of a warning pattern: the waveform repeats from its first entry
 * until cancelled, like vibrate(pattern, 0) before API 26.
 */
package app.vibration;

import android.os.VibrationEffect;

public final class VibrationEffects {
    public static VibrationEffect waveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }
}
