/*
 * One call's audio-turn recording. The capture executor reads the microphone in 100 ms chunks and
 * counts them in metrics; the write executor cuts the chunks into turns (speech ended by 800 ms of
 * quiet, or 30 s long); the encode executor writes each turn through output and hands it to the
 * transcriber. The encode executor also writes the call's evidence audio: 5 s stereo segments
 * (left HOST = the microphone; right USER stays silent, the remote side is not captured here) as
 * audioDir/<segment start epoch ms>.wav, pruning those older than 30 s that the evidence recorder
 * no longer needs. At call end stop() ends the capture; PiiTaskRunner kind 9 drains the rest.
 */
package app.lorrilio;

import android.util.Log;

import app.chat.share.FrameSaver;
import app.evidence.AtomicFileWriter;
import app.evidence.EvidenceBundler;
import app.metrics.CallMetrics;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

public final class TurnSession {
    static final int CHUNK = 1600;
    static final double QUIET_RMS = 300;
    static final int END_QUIET_CHUNKS = 8;
    static final int MAX_TURN_SAMPLES = 30 * 16000;
    static final int SEGMENT_SAMPLES = 5 * 16000;

    public final String id;
    public final AudioCapture capture;
    public final TurnWriter output;
    public final CallMetrics metrics;
    public final TurnTranscriber transcriber;
    public final File audioDir;
    public final ExecutorService captureExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "lorrilio-capture"));
    public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "lorrilio-write"));
    public final ExecutorService encodeExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "lorrilio-encode"));

    // Turn cutting state, used on the write executor only.
    short[] turn = new short[MAX_TURN_SAMPLES + CHUNK];
    int turnLength;
    long samplesSeen;
    long turnStartSample = -1;
    int speechChunks;
    int quietChunks;
    short[] segment = new short[SEGMENT_SAMPLES * 2];
    int segmentLength;
    long segmentStartSample;

    public TurnSession(String id, AudioCapture capture, TurnWriter output, CallMetrics metrics, TurnTranscriber transcriber, File audioDir) {
        this.id = id;
        this.capture = capture;
        this.output = output;
        this.metrics = metrics;
        this.transcriber = transcriber;
        this.audioDir = audioDir;
    }

    public void start() {
        captureExecutor.execute(this::captureLoop);
    }

    // Ends the capture; the capture loop then closes the write executor after the last turn.
    public void stop() {
        capture.stop();
        captureExecutor.shutdown();
    }

    void captureLoop() {
        short[] buffer = new short[CHUNK];
        int n;
        while ((n = capture.read(buffer)) > 0) {
            short[] chunk = Arrays.copyOf(buffer, n);
            metrics.frameCount.incrementAndGet();
            metrics.byteCount.addAndGet(n * 2L);
            metrics.elapsedMs.addAndGet(n / 16);
            writeExecutor.execute(() -> onChunk(chunk));
        }
        writeExecutor.execute(() -> {
            endTurn();
            endSegment();
        });
        writeExecutor.shutdown();
    }

    void onChunk(short[] chunk) {
        double energy = 0;
        for (short s : chunk) {
            energy += (double) s * s;
        }
        boolean voiced = Math.sqrt(energy / chunk.length) >= QUIET_RMS;
        for (int i = 0; i < chunk.length; i++) {
            if (segmentLength == 0) {
                segmentStartSample = samplesSeen + i;
            }
            segment[segmentLength * 2] = chunk[i];
            segmentLength++;
            if (segmentLength == SEGMENT_SAMPLES) {
                endSegment();
            }
        }
        if (turnStartSample < 0 && !voiced) {
            samplesSeen += chunk.length;
            return;
        }
        if (turnStartSample < 0) {
            turnStartSample = samplesSeen;
        }
        System.arraycopy(chunk, 0, turn, turnLength, chunk.length);
        turnLength += chunk.length;
        samplesSeen += chunk.length;
        if (voiced) {
            speechChunks++;
            quietChunks = 0;
        } else {
            quietChunks++;
        }
        if (quietChunks >= END_QUIET_CHUNKS || turnLength >= MAX_TURN_SAMPLES) {
            endTurn();
        }
    }

    // Hands the turn so far (without its trailing quiet) to the encode executor.
    void endTurn() {
        if (turnStartSample < 0) {
            return;
        }
        short[] pcm = Arrays.copyOf(turn, Math.max(0, turnLength - quietChunks * CHUNK));
        long startMs = turnStartSample / 16;
        long speechMs = speechChunks * 100L;
        turnLength = 0;
        turnStartSample = -1;
        speechChunks = 0;
        quietChunks = 0;
        encodeExecutor.execute(() -> {
            try {
                File json = output.write(pcm, startMs, speechMs);
                transcriber.onTurnReady(json);
            } catch (Exception e) {
                Log.e("LORRILIO", "[LORRILIO] " + id + ": turn not written", e);
            }
        });
    }

    // Hands the evidence segment so far to the encode executor.
    void endSegment() {
        if (segmentLength == 0) {
            return;
        }
        short[] stereo = java.util.Arrays.copyOf(segment, segmentLength * 2);
        long startEpochMs = output.sessionStartEpochMs + segmentStartSample / 16;
        segment = new short[SEGMENT_SAMPLES * 2];
        segmentLength = 0;
        encodeExecutor.execute(() -> {
            try {
                audioDir.mkdirs();
                AtomicFileWriter.write(new File(audioDir, startEpochMs + ".wav"), EvidenceBundler.encodeWav(stereo));
                long keepFrom = startEpochMs - 30000L;
                Function1 clock = FrameSaver.audioClockSource;
                Object needed = clock == null ? null : clock.invoke(id);
                if (needed != null) {
                    keepFrom = Math.min(keepFrom, ((Number) needed).longValue());
                }
                File[] old = audioDir.listFiles(new TurnFileFilter(8));
                for (File f : old == null ? new File[0] : old) {
                    String name = f.getName();
                    try {
                        if (Long.parseLong(name.substring(0, name.length() - 4)) + 5000L < keepFrom) {
                            f.delete();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } catch (Exception e) {
                Log.e("LORRILIO", "[LORRILIO] " + id + ": audio segment not written", e);
            }
        });
    }
}
