// Stand-in for a camera library's handler executor: runs tasks on a Handler's thread.
package executors;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Posts each task to handler. */
public final class TaskExecutor implements Executor {
    private final Handler handler;

    public TaskExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable task) {
        if (!handler.post(task)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
