/*
 * Stands for Flutter's MethodChannel.Result under the name the files use: the pending answer to
 * one method call. b7.q is the same type under its minified name and extends this one, so every
 * result the Flutter stand-in hands out is also a CallResult.
 */
package call;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
