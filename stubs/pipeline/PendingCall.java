// Stand-in for a request pipeline's pending call: a call whose list result or failure arrives later.
package pipeline;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A call waiting for its result; completer settles it. */
public final class PendingCall {
    public final Completer completer = new Completer();

    /** Settles the call's future once, with a list or a failure. */
    public static final class Completer {
        public final CompletableFuture<List<?>> future = new CompletableFuture<>();

        public void succeed(List<?> result) {
            future.complete(result);
        }

        public void fail(Throwable error) {
            future.completeExceptionally(error);
        }
    }
}
