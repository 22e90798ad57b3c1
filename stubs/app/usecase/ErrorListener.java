/*
 * Stands for a CameraX error listener run on its executor.
 */
package app.usecase;

public interface ErrorListener {
    void onError(ErrorInfo info);
}
