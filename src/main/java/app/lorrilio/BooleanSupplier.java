/*
 * A no-argument check answering a Boolean. TurnTranscriber's lowPowerCheck is one: true on a
 * low-RAM phone or one with few cores, where whisper uses fewer threads and its worker is kept.
 */
package app.lorrilio;

import android.app.ActivityManager;
import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class BooleanSupplier implements Function0<Boolean> {
    public final Context context;

    public BooleanSupplier(Context context) {
        this.context = context;
    }

    @Override
    public Boolean invoke() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return (am != null && am.isLowRamDevice()) || Runtime.getRuntime().availableProcessors() < 4;
    }
}
