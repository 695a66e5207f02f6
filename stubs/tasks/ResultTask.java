// Stand-in for the LiveKit plugin's result runnable: answers a method result when it runs.
package tasks;

import io.flutter.plugin.common.MethodChannel;

/** Answers a method result on the thread it runs on; kind 3 answers success with no value. */
public final class ResultTask implements Runnable {
    private final MethodChannel.Result result;
    private final int kind;

    public ResultTask(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            result.success(null);
        }
    }
}
