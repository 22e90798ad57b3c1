/*
 * Stands for the CameraX error value given to an error listener: a code and a message.
 */
package app.usecase;

public final class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
