// Stand-in for a concurrency library's future completer: sets the value or failure of a future once.
package concurrent;

import java.util.concurrent.CompletableFuture;

/** Completes its future with a value or an exception. */
public final class Completer {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    public boolean set(Object value) {
        return future.complete(value);
    }

    public boolean setException(Throwable error) {
        return future.completeExceptionally(error);
    }
}
