/*
 * Stands for media3 BackgroundThreadStateHandler's foreground lambda. Kind 1 applies a state the
 * background thread computed: once no other update is pending, it becomes the foreground state and
 * the holder's listener hears of the change.
 */
package app.task;

import app.state.StateHolder;

final class StateUpdateTask implements Runnable {
    private final StateHolder holder;
    private final Object newState;
    private final int kind;

    StateUpdateTask(StateHolder holder, Object newState, int kind) {
        this.holder = holder;
        this.newState = newState;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 && --holder.pendingOperations == 0) {
            Object old = holder.foregroundState;
            holder.foregroundState = newState;
            if (!old.equals(newState) && holder.listener != null) {
                holder.listener.accept(old, newState);
            }
        }
    }
}
