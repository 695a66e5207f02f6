// Stand-in for an emoji library's callback wrapper: passes the result on, then shuts the load's
// executor down.
package emojicompat;

import emojiconfig.LoaderCallback;

import java.util.concurrent.ThreadPoolExecutor;

/** Forwards to callback and releases executor once the load is over. */
public final class ExecutorLoaderCallback extends LoaderCallback {
    private final LoaderCallback callback;
    private final ThreadPoolExecutor executor;

    public ExecutorLoaderCallback(LoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(byte[] metadata) {
        try {
            callback.onLoaded(metadata);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
