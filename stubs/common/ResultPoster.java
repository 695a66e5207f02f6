// Stand-in for the LiveKit plugin's result runnable: answers a method result when it runs; kind 4
// reports that local recording was prewarmed, kind 5 that it was not.
package common;

import io.flutter.plugin.common.MethodChannel;

/** Answers result with whether the prewarm succeeded (kind 4) or failed (kind 5). */
public final class ResultPoster implements Runnable {
    private final MethodChannel.Result result;
    private final int kind;

    public ResultPoster(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.success(kind == 4);
    }
}
