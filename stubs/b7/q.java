/*
 * Stands for Flutter's MethodChannel.Result (minified b7.q): success, error and notImplemented,
 * declared in call.CallResult, the name the other files give a result. app.call.ChannelResultHandler
 * implements it.
 */
package b7;

public interface q extends call.CallResult {
}
