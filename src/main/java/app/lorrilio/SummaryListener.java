/*
 * Receives the summary of a finished call (frames, bytes and elapsed time of its media).
 */
package app.lorrilio;

import app.metrics.CallSummary;

public interface SummaryListener {
    void onCallEnded(CallSummary summary);
}
