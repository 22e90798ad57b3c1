/*
 * Keeps per-process background diagnostics in the bg_diag preferences. start resets this pid's
 * keys, stores the baselines and arms a sampler that fires every 60 seconds. sample writes memory,
 * sleep, traffic and battery readings measured against those baselines, and trimMemory counts trim
 * callbacks. loadSamples reads one pid's values back. BgSampleTask shares active and appContext:
 * it stops reposting once active is false and skips sampling while appContext is null.
 */
package app.call;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import renvevex.com.android.RenvevexApplication;

/**
 * Background diagnostics: memory, deep-sleep, network and battery samples are
 * written to the "bg_diag" SharedPreferences under {@code "p<pid>."} keys and can
 * be read back with loadSamples.
 *
 * Baselines recorded at start: sleep0 = elapsedRealtime - uptimeMillis (the
 * CPU-suspended time accrued so far); rx0 = this UID's received bytes.
 */
public abstract class BackgroundDiag {
    /**
     * A main-looper handler, so the sampler and every sample it triggers run on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because start writes these fields while the sampler and the trim callback read
     * them; start sets appContext before it sets active.
     */
    public static volatile Context appContext;
    public static volatile boolean active;
    public static final BgSampleTask sampler = new BgSampleTask();

    /**
     * Keys embed the pid so each process keeps its own values; pid 1234 with suffix rxKb gives
     * p1234.rxKb.
     */
    public static String key(int pid, String suffix) { return "p" + pid + "." + suffix; }

    /** Clears this process's stored samples, records the baselines and arms the sampler. */
    public static void start(Context context) {
        Context ctx = context.getApplicationContext();
        appContext = ctx;
        final int pid = android.os.Process.myPid();
        SharedPreferences.Editor ed = ctx.getSharedPreferences("bg_diag", Context.MODE_PRIVATE).edit();
        SharedPreferences cur = ctx.getSharedPreferences("bg_diag", Context.MODE_PRIVATE);
        // The trailing dot stops pid 12 from clearing pid 123's keys, because p123.x does not
        // start with p12.
        final String prefix = "p" + pid + ".";
        for (String k : cur.getAll().keySet()) {
            if (k.startsWith(prefix)) ed.remove(k);
        }
        ed.putLong(key(pid, "bgAt"), System.currentTimeMillis());
        // elapsedRealtime minus uptimeMillis is the time spent in deep sleep since boot, and
        // sample subtracts this baseline from its own reading.
        ed.putLong(key(pid, "sleep0"), SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());
        // May store -1 when traffic stats are unavailable, in which case sample never writes rxKb.
        ed.putLong(key(pid, "rx0"), uidRxBytes());
        ed.apply();
        active = true;
        // Removing the pending sampler before posting keeps only one chain alive when start is
        // called again, so samples are not doubled.
        mainHandler.removeCallbacks(sampler);
        mainHandler.postDelayed(sampler, 60_000L);
    }

    /** Records memory trim levels while sampling is active; UI_HIDDEN is ignored. */
    public static void trimMemory(RenvevexApplication app, int level) {
        if (!active || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return;
        try {
            Context ctx = app.getApplicationContext();
            final int pid = android.os.Process.myPid();
            SharedPreferences sp = ctx.getSharedPreferences("bg_diag", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // trimMax keeps the highest level seen, trimCount counts every accepted call, and
            // trimFirstAt is written only the first time.
            if (level > sp.getInt(key(pid, "trimMax"), 0)) ed.putInt(key(pid, "trimMax"), level);
            ed.putInt(key(pid, "trimCount"), sp.getInt(key(pid, "trimCount"), 0) + 1);
            if (!sp.contains(key(pid, "trimFirstAt"))) ed.putLong(key(pid, "trimFirstAt"), System.currentTimeMillis());
            ed.apply();
        } catch (Throwable ignored) {}
    }

    public static long uidRxBytes() {
        // Returns -1 on any exception; TrafficStats also reports -1 itself when per-UID stats are
        // unsupported.
        try { return TrafficStats.getUidRxBytes(android.os.Process.myUid()); }
        catch (Throwable ignored) { return -1L; }
    }

    // Writes one sample; the PSS reading is only taken when withDebugInfo is set.
    public static void sample(Context context, boolean withDebugInfo) {
        int pid = android.os.Process.myPid();
        SharedPreferences sp = context.getSharedPreferences("bg_diag", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Each sample overwrites the same keys, so only the latest reading per key is kept.
        ed.putLong(key(pid, "sampleAt"), System.currentTimeMillis());
        if (withDebugInfo) {
            // Debug.getPss already reports kilobytes, so the value is stored unchanged.
            try { ed.putLong(key(pid, "pssKb"), android.os.Debug.getPss()); } catch (Throwable ignored) {}
        }
        try {
            Runtime r = Runtime.getRuntime();
            // Java heap in use is total minus free memory, converted from bytes to kilobytes.
            ed.putLong(key(pid, "javaKb"), (r.totalMemory() - r.freeMemory()) / 1024);
        } catch (Throwable ignored) {}
        try { ed.putLong(key(pid, "nativeKb"), android.os.Debug.getNativeHeapAllocatedSize() / 1024); } catch (Throwable ignored) {}
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // Without an ActivityManager, MemoryInfo keeps its default availMem of 0, so availMb
            // is stored as 0.
            if (am != null) am.getMemoryInfo(mi);
            ed.putLong(key(pid, "availMb"), mi.availMem / (1024 * 1024));
        } catch (Throwable ignored) {}
        try {
            long s0 = sp.getLong(key(pid, "sleep0"), -1L);
            if (s0 >= 0) {
                // With a sleep0 of 5000 and a current difference of 65000, deepSleepMs is 60000. A
                // negative result is stored as 0.
                long sleptMs = (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) - s0;
                ed.putLong(key(pid, "deepSleepMs"), sleptMs < 0 ? 0 : sleptMs);
            }
        } catch (Throwable ignored) {}
        try {
            long r0 = sp.getLong(key(pid, "rx0"), -1L);
            long now = uidRxBytes();
            // Skipped when either reading is -1 or the counter went backwards. 2621440 new bytes
            // give an rxKb of 2560.
            if (r0 >= 0 && now >= r0) ed.putLong(key(pid, "rxKb"), (now - r0) / 1024);
        } catch (Throwable ignored) {}
        try {
            BatteryManager bm = context.getSystemService(BatteryManager.class);
            int pct = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
            // Only capacities from 0 to 100 are stored, so the -1 used for a missing
            // BatteryManager is dropped.
            if (pct >= 0 && pct < 101) ed.putInt(key(pid, "batteryPct"), pct);
            // Passing a null receiver just returns the last sticky battery intent without
            // registering anything.
            Intent bi = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = bi != null ? bi.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) : -1;
            // A full battery counts as charging; an unknown status of -1 stores false.
            ed.putBoolean(key(pid, "charging"),
                status == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                    || status == android.os.BatteryManager.BATTERY_STATUS_FULL);
        } catch (Throwable ignored) {}
        // All readings that succeeded are committed by a single apply, which writes
        // asynchronously.
        ed.apply();
    }

    /** Stored values of the given process, without the bgAt, sleep0 and rx0 baselines. */
    public static java.util.Map<String, Object> loadSamples(Context context, int pid) {
        try {
            Context ctx = context.getApplicationContext();
            // Any pid may be passed, so values left under an earlier process's prefix stay
            // readable, because start clears only the current pid's keys.
            java.util.Map<String, ?> all = ctx.getSharedPreferences("bg_diag", Context.MODE_PRIVATE).getAll();
            String prefix = "p" + pid + ".";
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(prefix)) {
                    String short_ = k.substring(prefix.length());
                    // Only the three baselines are dropped; trimFirstAt, sampleAt and the rest
                    // come back under short names such as rxKb.
                    if (!short_.equals("sleep0") && !short_.equals("rx0") && !short_.equals("bgAt")) out.put(short_, e.getValue());
                }
            }
            return out;
        } catch (Throwable ignored) {
            // Any failure yields an empty map instead of an exception.
            return java.util.Collections.emptyMap();
        }
    }
}
