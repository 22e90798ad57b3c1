/*
 * Stands for Flutter's MethodChannel.Result under the name TaskDispatcher uses. b7.q extends it, so
 * a result handed to an incoming call fits this name too.
 */
package app.channels;

public interface ErrorResult extends call.CallResult {
}
