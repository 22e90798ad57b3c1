/*
 * Stands for webview_flutter_android's pigeon ProxyApiRegistrar: the messenger, the instance
 * manager and the codec the pigeon APIs send with.
 */
package app.shared;

import app.channels.MessageChannel;
import app.channels.MessageCodec;
import app.plugin.InstanceTracker;

public final class InstanceHolder {
    public final Object messenger;
    public final Object instanceManager;
    private final MessageCodec codec;

    public InstanceHolder(MessageChannel messenger, InstanceTracker instanceManager) {
        this.messenger = messenger;
        this.instanceManager = instanceManager;
        codec = new MessageCodec(instanceManager);
    }

    public MessageCodec codec() {
        return codec;
    }
}
