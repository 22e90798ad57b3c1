/*
 * Stands for a plugin's pending method-channel reply.
 */
package app.messaging;

import app.channels.ErrorResult;

public final class ReplyHolder {
    public final ErrorResult result;

    public ReplyHolder(ErrorResult result) {
        this.result = result;
    }
}
