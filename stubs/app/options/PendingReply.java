/*
 * Stands for a plugin object holding the pending method-channel reply for a byte[] result (null
 * once answered).
 */
package app.options;

public final class PendingReply {
    public Object result;

    public PendingReply(Object result) {
        this.result = result;
    }
}
