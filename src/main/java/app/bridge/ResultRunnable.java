/*
 * Delivers one stored outcome to a Listener when run. The value comes from ResultHelper.extract on
 * the holder and goes to complete for kind 0, or to fail for any other kind.
 */
package app.bridge;

import core.ResultHolder;

import impl.Listener;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final Listener listener;
    public final ResultHolder resultHolder;

    public ResultRunnable(Listener listener, ResultHelper resultHelper, ResultHolder resultHolder, int i) {
        this.kind = i;
        this.listener = listener;
        this.resultHolder = resultHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.listener.complete(ResultHelper.extract(this.resultHolder));
                break;
            default:
                this.listener.fail(ResultHelper.extract(this.resultHolder));
                break;
        }
    }
}
