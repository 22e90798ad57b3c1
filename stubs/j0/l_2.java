/*
 * Stands for androidx.concurrent.futures' SafeFuture behind a CallbackToFutureAdapter (minified
 * j0.l_2): a future that its completer (j0.i) sets once and that callers may cancel.
 */
package j0;

import java.util.concurrent.CompletableFuture;

public class l_2<V> extends CompletableFuture<V> {
}
