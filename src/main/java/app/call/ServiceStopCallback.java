/*
 * Told by StopServiceRetry whether the ringer for a call was stopped.
 */
package app.call;

public interface ServiceStopCallback {
    void onServiceStop(String callId, boolean stopped);
}
