/*
 * Stands for Flutter's MethodChannel.MethodCallHandler: handles one call from the Dart side and
 * answers through result (always an app.call.ChannelResultHandler here).
 */
package flutter;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, b7.q result);
}
