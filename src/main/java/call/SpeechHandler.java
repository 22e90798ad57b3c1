/*
 * The speech-recognition channel handler of the call screen. It holds the platform
 * SpeechRecognizer while one is in use (MainActivity destroys it with the screen); the channel
 * has no methods of its own, so every call is answered notImplemented.
 */
package call;

import android.speech.SpeechRecognizer;

import flutter.MethodCall;
import flutter.MethodCallHandler;
import flutter.MethodChannel;

public final class SpeechHandler implements MethodCallHandler {
    public SpeechRecognizer recognizer;
    public MethodChannel channel;

    public SpeechHandler(MethodChannel channel) {
        this.channel = channel;
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        result.notImplemented();
    }
}
