/*
 * Stands for Flutter's MethodChannel.Result (minified b7.q): success, error and notImplemented,
 * declared in call.CallResult. It joins every name the files give a result (call.CallResult,
 * app.call.ErrorWrapper, app.channels.ErrorResult), so app.call.ChannelResultHandler, which
 * implements it, fits each of them.
 */
package b7;

public interface q extends app.call.ErrorWrapper, app.channels.ErrorResult {
}
