/*
 * Stands for a plugin's pending method-channel reply.
 */
package app.messaging;

import call.CallResult;

public final class ReplyHolder {
    public final CallResult result;

    public ReplyHolder(CallResult result) {
        this.result = result;
    }
}
