/*
 * Stands for the completer of Firebase's DelegatingScheduledFuture (minified T4.i): i(value) sets
 * the result, j(error) fails it.
 */
package T4;

import java.util.concurrent.CompletableFuture;

public class i<T> extends CompletableFuture<T> {
    public boolean i(T value) {
        return complete(value);
    }

    public boolean j(Throwable error) {
        return completeExceptionally(error);
    }
}
