/*
 * Stands for media3's BackgroundThreadStateHandler: state is the background copy, foregroundState
 * the copy the foreground thread sees, applied through handlerWrapper once pendingOperations drops
 * to zero; listener hears (old, new) foreground states.
 */
package app.state;

import java.util.function.BiConsumer;

public final class StateHolder {
    public Object state;
    public Object foregroundState;
    public Object handlerWrapper;
    public int pendingOperations;
    public BiConsumer<Object, Object> listener;

    public StateHolder(Object initialState, Object handlerWrapper, BiConsumer<Object, Object> listener) {
        state = initialState;
        foregroundState = initialState;
        this.handlerWrapper = handlerWrapper;
        this.listener = listener;
    }
}
