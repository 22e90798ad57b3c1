/*
 * Runs one of several small maintenance jobs, chosen by the kind passed to the constructor. The
 * main jobs do four things: they call GpuSupport.stop, free the text and QR readers and reader
 * sessions of every CallPartsManager part together with the person mask, load the person mask from
 * its file, and pass held records from the refusal store to PiiDetector.releaseHeldAsks. The
 * shared static state is guarded by locks on each resource slot, each holder and the PersonMask
 * loader lock. Each job takes the matching lock before changing that state.
 */
package app.call;

import android.os.SystemClock;
import android.util.Log;

import app.chat.share.RecordFilter;
import app.mask.PersonMaskLoader;
import app.pii.PersonMask;
import app.pii.PiiDetector;
import app.reader.ReaderHandle;
import app.store.RefusalStore;
import app.scan.CallPart;
import app.scan.CallPartsManager;
import app.scan.ResourceHolder;
import app.scan.ResourceSlot;
import app.session.Session;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.flutter.plugins.firebase.crashlytics.FirebaseCrashlyticsTestCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

public final class MaintenanceTask implements Runnable {
    /**
     * Selects the job in run. Kinds 0 and 1 call GpuSupport.stop, 2 frees readers, 3 loads the
     * mask and 4 handles refusals. Kind 5 throws, 6 to 9 make small calls or do nothing, and any
     * other value only logs.
     */
    public final int kind;

    public MaintenanceTask(int kind) {
        this.kind = kind;
    }

    /**
     * Selects, under the refusal store's lock, the records that match a RecordFilter built from
     * the current time. Any failure here is logged and swallowed, so run never throws from this
     * path.
     */
    private final void logRefusalState() {
        try {
            RefusalStore refusalStore = PiiDetector.hostRefusals;
            long currentTimeMillis = System.currentTimeMillis();
            ArrayList held;
            synchronized (refusalStore) {
                held = refusalStore.select(new RecordFilter(currentTimeMillis, refusalStore, 2));
            }
            // Called after the synchronized block, so the release work does not hold the store's
            // lock.
            PiiDetector.releaseHeldAsks("no refusal", held);
        } catch (Throwable th) {
            Log.e("PII", "[PII] ask hold failed", th);
        }
    }

    private final void onTick() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kinds 0 and 1 behave the same: both call GpuSupport.stop(true).
            case 0:
                GpuSupport.stop(true);
                return;
            case 1:
                GpuSupport.stop(true);
                return;
            case 2:
                // Nothing is freed while a part is in use or the manager reports that it is busy.
                if (CallPartsManager.inUse || CallPartsManager.isBusy()) {
                    return;
                }
                // Before idleUntil, only releaseAll runs and the task stops there; the per-part
                // freeing below runs only after that time has passed.
                if (SystemClock.elapsedRealtime() < CallPartsManager.idleUntil) {
                    CallPartsManager.releaseAll();
                    return;
                }
                // Start time for the duration logged at the end. For example, a start of 1000 and
                // an end of 1012 logs "12 ms".
                long startMs = SystemClock.elapsedRealtime();
                Iterator it = CallPartsManager.parts.iterator();
                while (it.hasNext()) {
                    CallPart callPart = (CallPart) it.next();
                    // Each slot's reader is closed and cleared while holding that slot's lock. A
                    // failure to close is ignored, and the slot is cleared anyway.
                    for (ResourceSlot resourceSlot : CollectionsKt.listOf(callPart.resources.textReader, callPart.resources.qrReader)) {
                        synchronized (resourceSlot) {
                            try {
                                ReaderHandle readerHandle = resourceSlot.reader;
                                if (readerHandle != null) {
                                    readerHandle.close();
                                }
                            } catch (Throwable th) {
                            }
                            resourceSlot.reader = null;
                        }
                    }
                    ResourceHolder resourceHolder = callPart.holder;
                    // Same pattern for the holder's session: it is closed under the holder's lock,
                    // failures are ignored, and the field is always set to null.
                    synchronized (resourceHolder) {
                        try {
                            Session session = resourceHolder.reader;
                            if (session != null) {
                                session.close();
                            }
                        } catch (Throwable th2) {
                        }
                        resourceHolder.reader = null;
                    }
                }
                PersonMaskLoader personMaskLoader = PersonMask.loaderLock;
                // The mask is detached under the loader lock before it is closed, which is the
                // same lock kind 3 uses when loading.
                synchronized (personMaskLoader) {
                    PersonMask personMask = PersonMask.current;
                    PersonMask.current = null;
                    if (personMask != null) {
                        personMask.interpreter.close();
                    }
                }
                CallPartsManager.freed = true;
                Log.i("CallParts", "[CallParts] text reader, QR reader and person mask freed in " + (SystemClock.elapsedRealtime() - startMs) + " ms (app in background, no call)");
                return;
            case 3:
                PersonMaskLoader loaderLock = PersonMask.loaderLock;
                // A fast check without the lock. It is repeated inside the lock, so two concurrent
                // runs cannot both install a mask.
                if (PersonMask.current != null) {
                    return;
                }
                File file = PersonMask.maskFile;
                // When no mask file is set, there is nothing to load.
                if (file != null) {
                    synchronized (loaderLock) {
                        if (PersonMask.current == null) {
                            PersonMask loaded = PersonMaskLoader.load(file);
                            // A null result from load leaves current as null, so a later kind-3
                            // run tries again.
                            if (loaded != null) {
                                PersonMask previous = PersonMask.current;
                                PersonMask.current = loaded;
                                if (previous != null) {
                                    previous.interpreter.close();
                                }
                                Log.i("PII", "[PII] person mask loaded for the call");
                            }
                        }
                    }
                    return;
                }
                return;
            case 4:
                logRefusalState();
                return;
            case 5:
                // Kind 5 ends run by throwing FirebaseCrashlyticsTestCrash to whoever runs this
                // task.
                throw new FirebaseCrashlyticsTestCrash();
            case 6:
                int receiverValue = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            case 7:
                // Kinds 7 and 8 only call a static EglConnection method on each EGL
                // implementation.
                EglBase10Impl.EglConnection.a();
                return;
            case 8:
                EglBase14Impl.EglConnection.b();
                return;
            case 9:
                return;
            default:
                // Any kind outside 0 to 9 ends here and only writes a debug log line.
                Log.d("Camera2CapturePipeline", "enableExternalFlashAeMode disabled");
                return;
        }
    }
}
