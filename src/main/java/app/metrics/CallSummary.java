/*
 * What a finished call's media amounted to: frames, bytes and elapsed milliseconds.
 */
package app.metrics;

public final class CallSummary {
    public final int frames;
    public final long bytes;
    public final long elapsedMs;

    public CallSummary(int frames, long bytes, long elapsedMs) {
        this.frames = frames;
        this.bytes = bytes;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public String toString() {
        return "CallSummary(frames=" + frames + ", bytes=" + bytes + ", elapsedMs=" + elapsedMs + ")";
    }
}
