/*
 * Stands for androidx.concurrent.futures' CallbackToFutureAdapter.Completer (minified j0.i): b(value)
 * completes the future it was made for, and answers whether this call was the one that set it.
 */
package j0;

public class i<T> {
    public final l_2<T> a;

    public i(l_2<T> future) {
        a = future;
    }

    public boolean b(T value) {
        return a.complete(value);
    }
}
