/*
 * Stands for Flutter's MethodChannel under the name DispatchFunction uses (as a type only).
 * b7.r_2 (and so flutter.MethodChannel) implements it.
 */
package app.channels;

public interface FlutterChannel extends app.channel.FlutterChannel {
}
