/*
 * Stands for a Flutter plugin's pending-reply wrapper (minified K6.b_2): F is the method-channel
 * result that the plugin answers later on the main thread.
 */
package K6;

public class b_2 {
    public final b7.q F;

    public b_2(b7.q result) {
        F = result;
    }
}
