/*
 * Stands for androidx's CallbackToFutureAdapter.Completer: sets the value or the failure of its
 * future once.
 */
package app.futures;

import java.util.concurrent.CompletableFuture;

public final class ResultCompleter {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    public boolean set(Object value) {
        return future.complete(value);
    }

    public boolean setException(Throwable error) {
        return future.completeExceptionally(error);
    }
}
