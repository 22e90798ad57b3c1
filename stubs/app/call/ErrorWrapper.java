/*
 * Stands for Flutter's MethodChannel.Result under the name DispatchRunnable uses for its callback.
 * b7.q extends it, so a result handed to an incoming call fits this name too.
 */
package app.call;

public interface ErrorWrapper extends call.CallResult {
}
