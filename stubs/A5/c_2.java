/*
 * Stands for the holder of a Firebase scheduled future's completer (minified A5.c_2): F is the
 * completer (a T4.i).
 */
package A5;

public class c_2 {
    public final Object F;

    public c_2(Object completer) {
        F = completer;
    }
}
