/*
 * Writes a sample that includes PSS every 60 seconds on BackgroundDiag's main handler, for as long
 * as BackgroundDiag.active holds.
 */
package app.call;

import android.content.Context;

/** Repeating sampler — runs on the main handler while sampling is active. */
public final class BgSampleTask implements Runnable {
    @Override
    public final void run() {
        if (!BackgroundDiag.active) return;
        Context ctx = BackgroundDiag.appContext;
        if (ctx != null) BackgroundDiag.sample(ctx, true);
        // A missing appContext skips this sample but still schedules the next one.
        BackgroundDiag.mainHandler.postDelayed(this, 60_000L);
    }
}
