/*
 * State of the video-call engine's GPU side (GPUPixel): loading while StartupTask 2 sets it up on
 * a worker thread, ready once it is set up. The beauty processor is only ready when it is.
 */
package app.call;

public final class CallEngine {
    public static final CallEngineSupport companion = new CallEngineSupport();
    public static volatile boolean ready;
    public static volatile boolean loading;

    private CallEngine() {
    }
}
