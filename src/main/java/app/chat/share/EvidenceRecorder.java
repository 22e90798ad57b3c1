/*
 * Records evidence of a call's flagged lines and packages it. Detections of a call that come
 * close together form one incident (CallSession); when the audio after its last line has been
 * captured (30 s later, or at call end) the incident is built into a package by EvidenceBundler:
 * filesDir/evidence_out/<incident> to be sent, or filesDir/evidence_held/<incident> while the
 * call rule holds it on the phone. Every line and detection of a call also feeds the call's
 * SharingDetector, whose verdict goes into the call's packages as "sharingVerdict". All work
 * runs as named jobs on one thread, in submission order.
 */
package app.chat.share;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import app.base.RecorderLock;
import app.evidence.CallDirs;
import app.evidence.EvidenceBundler;
import app.evidence.EvidenceStorage;
import app.lorrilio.EvidenceConfig;
import app.lorrilio.EvidenceSettings;
import app.pii.BoundFunctionReference;
import app.tasks.DispatchFunction;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

public final class EvidenceRecorder extends EvidenceSettings {
    public static final RecorderLock lock = new RecorderLock();
    public static volatile EvidenceRecorder instance;

    /** Lines closer than this to an incident's last line join it (ms). */
    private static final long JOIN_GAP_MS = 30000L;
    /** An incident spans at most this long, which bounds its audio window (ms). */
    private static final long MAX_INCIDENT_MS = 120000L;
    /** An incident is packaged this long after its last line: 25 s of audio plus one 5 s segment. */
    private static final long SETTLE_MS = 30000L;
    /** Capture directories untouched this long, with nothing pending, are deleted (ms). */
    private static final long STALE_CALL_MS = 600000L;

    public final File filesDir;
    /** Gives the Map of app and model details put into every manifest. */
    public final Function0 info;
    public final BoundFunctionReference rotate;
    public final DispatchFunction log;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(job -> {
        Thread thread = new Thread(job, "evidence");
        thread.setDaemon(true);
        return thread;
    });
    /** kotlin.Pair(dirName, clip start epoch ms) of detections whose job has not run yet. */
    public final ConcurrentLinkedQueue pendingClips = new ConcurrentLinkedQueue();
    /** Incidents not packaged yet, oldest first; guarded by this. */
    public final List<CallSession> sessions = new ArrayList<>();
    /** The sharing detector of each call, used on the executor thread only. */
    public final Map<String, SharingDetector> detectors = new HashMap<>();

    public EvidenceRecorder(File filesDir, Function0 info, BoundFunctionReference rotate, DispatchFunction log) {
        this.filesDir = filesDir;
        this.info = info;
        this.rotate = rotate;
        this.log = log;
        EvidenceSettings.config = new EvidenceConfig(filesDir);
    }

    /** Queues a job; false when the recorder no longer takes jobs. A failing job is logged. */
    public boolean submit(String name, Runnable job) {
        try {
            executor.execute(() -> {
                try {
                    job.run();
                } catch (Throwable t) {
                    log.invoke("[EVIDENCE] " + name + " failed: " + t);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** The same as submit, for a Kotlin block. */
    public boolean mark(String name, Function0 job) {
        return submit(name, job::invoke);
    }

    /** The call ended: its incidents are packaged now and its log and detector are closed. */
    public void endCall(String callId) {
        EvidenceWriter.close(callId);
        packageDue(callId, Long.MAX_VALUE);
        SharingDetector detector = detectors.remove(callId);
        if (detector != null) {
            Log.i("EVIDENCE", "[EVIDENCE] call " + callId + " ended, sharing verdict: " + detector.verdict);
        }
    }

    /** Epoch ms from which the call's data is still needed, or null (see latestTimestamp). */
    @Override
    public Long lookup(String callId) {
        return latestTimestamp(CallDirs.dirName(callId));
    }

    /**
     * The earliest clip start (25 s before a line) that a pending detection or an incident not yet
     * packaged still needs, for the call whose directory is dirName; null when none.
     */
    public Long latestTimestamp(String dirName) {
        Long earliest = null;
        for (Object o : pendingClips) {
            Pair clip = (Pair) o;
            if (dirName.equals(clip.getFirst())) earliest = min(earliest, ((Number) clip.getSecond()).longValue());
        }
        synchronized (this) {
            for (CallSession s : sessions) {
                if (dirName.equals(CallDirs.dirName(s.callId))) earliest = min(earliest, s.startedAt - 25000L);
            }
        }
        return earliest;
    }

    private static Long min(Long a, long b) {
        return a == null || b < a ? b : a;
    }

    /** Adds a detection to the call's current incident, or starts a new one. */
    public void addDetection(String callId, EvidenceDetection d, boolean heldClipOnPhone) {
        synchronized (this) {
            CallSession session = null;
            for (CallSession s : sessions) {
                if (s.callId.equals(callId) && d.atEpochMs - s.endedAt <= JOIN_GAP_MS && d.atEpochMs - s.startedAt <= MAX_INCIDENT_MS) {
                    session = s;
                }
            }
            if (session == null) {
                session = new CallSession(callId, d.atEpochMs, heldClipOnPhone);
                sessions.add(session);
            }
            session.add(d, heldClipOnPhone);
        }
        List types = new ArrayList();
        for (Object value : d.values) types.add(((Pair) value).getFirst());
        observe(callId, d.atEpochMs, d.side, d.source, d.text, d.intents, types);
    }

    /** Feeds one recognized line to the call's sharing detector. */
    public void observe(String callId, long atMs, String side, String source, String text, List segments, List spans) {
        if (text == null) return;
        SharingDetector detector = detectors.get(callId);
        if (detector == null) {
            detector = new SharingDetector();
            detectors.put(callId, detector);
        }
        String before = detector.verdict;
        detector.observe(atMs, side, source, text, false, segments, spans);
        if (before == null && detector.verdict != null) {
            Log.i("EVIDENCE", "[EVIDENCE] call " + callId + ": contact sharing verdict " + detector.verdict);
        }
    }

    /**
     * The call rule released the call's held lines: its open incidents go out, and its packages
     * kept on the phone move to evidence_out.
     */
    public void release(String callId) {
        synchronized (this) {
            for (CallSession s : sessions) {
                if (s.callId.equals(callId)) s.held = false;
            }
        }
        File[] held = new File(filesDir, "evidence_held").listFiles();
        if (held == null) return;
        File out = new File(filesDir, "evidence_out");
        out.mkdirs();
        for (File pkg : held) {
            File manifest = new File(pkg, "manifest.json");
            try {
                if (manifest.isFile() && callId.equals(new JSONObject(FilesKt.readText(manifest, kotlin.text.Charsets.UTF_8)).optString("callId"))) {
                    File target = new File(out, pkg.getName());
                    if (target.exists() || !pkg.renameTo(target)) FilesKt.deleteRecursively(pkg);
                }
            } catch (Exception e) {
                log.invoke("[EVIDENCE] release of " + pkg.getName() + " failed: " + e.getMessage());
            }
        }
    }

    /** Packages the incidents (of one call, or of all when callId is null) settled by now. */
    public void packageDue(String callId, long now) {
        List<CallSession> due = new ArrayList<>();
        synchronized (this) {
            for (Iterator<CallSession> it = sessions.iterator(); it.hasNext(); ) {
                CallSession s = it.next();
                if ((callId == null || s.callId.equals(callId)) && now - s.endedAt >= SETTLE_MS) {
                    due.add(s);
                }
            }
        }
        for (CallSession s : due) {
            Map<String, String> details = new LinkedHashMap<>((Map<String, String>) info.invoke());
            SharingDetector detector = detectors.get(s.callId);
            if (detector != null && detector.verdict != null) details.put("sharingVerdict", detector.verdict);
            File outDir = new File(filesDir, s.held ? "evidence_held" : "evidence_out");
            File pkg = EvidenceBundler.buildEvidencePackage(s, filesDir, details, System.currentTimeMillis(), rotate, log, outDir);
            if (pkg != null) Log.i("EVIDENCE", "[EVIDENCE] package " + pkg.getPath());
            // the session ends either way: a refused package would be refused again
            synchronized (this) {
                sessions.remove(s);
            }
        }
    }

    /**
     * Deletes half-built packages, and the capture directories of calls that have nothing pending
     * and were not written to for 10 minutes.
     */
    public void cleanUp() {
        for (String dir : new String[]{"evidence_out", "evidence_held"}) {
            File[] files = new File(filesDir, dir).listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.getName().endsWith(".tmp") || f.getName().endsWith(".part")) FilesKt.deleteRecursively(f);
            }
        }
        File[] calls = new File(filesDir, EvidenceStorage.CALLS_DIR).listFiles();
        if (calls == null) return;
        long now = System.currentTimeMillis();
        for (File call : calls) {
            if (!call.isDirectory() || call.getName().equals("ocr_dump") || latestTimestamp(call.getName()) != null) continue;
            long lastWrite = 0L;
            for (Iterator<File> files = FilesKt.walkTopDown(call).iterator(); files.hasNext(); ) {
                lastWrite = Math.max(lastWrite, files.next().lastModified());
            }
            if (now - lastWrite > STALE_CALL_MS) FilesKt.deleteRecursively(call);
        }
    }
}
