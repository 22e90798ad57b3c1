/*
 * Stands for Flutter's BasicMessageChannel as pigeon code uses it: send encodes the message with
 * the codec, sends it on the named channel and gives the answer to the reply adapter.
 */
package app.messages;

import app.channels.MessageChannel;
import app.channels.MessageCodec;
import app.replies.ReplyAdapter;

public final class MessageSender {
    private final MessageChannel messenger;
    private final String name;
    private final MessageCodec codec;

    public MessageSender(MessageChannel messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, ReplyAdapter reply) {
        messenger.send(name, codec.encode(message), reply::reply);
    }
}
