/*
 * The speech-settings channel handler of the call screen. The channel has no methods of its own,
 * so every call is answered notImplemented; MainActivity detaches it from the channel on destroy.
 */
package speech;

import flutter.MethodCall;
import flutter.MethodCallHandler;
import flutter.MethodChannel;

public final class SpeechSettings implements MethodCallHandler {
    public MethodChannel channel;

    public SpeechSettings(MethodChannel channel) {
        this.channel = channel;
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        result.notImplemented();
    }
}
