/*
 * Stands for Flutter's MethodChannel under the name CallActionReceiver uses: send is invokeMethod.
 * b7.r_2 (and so flutter.MethodChannel) implements it.
 */
package app.channel;

public interface FlutterChannel {
    void send(String method, Object arguments, b7.q result);
}
