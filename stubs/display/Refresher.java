// Stand-in for the display library's refresher: re-reads what its owner shows of the display, now
// through refresh() or later through the RefreshTask posted on its handler.
package display;

import android.os.Handler;

import refresh.RefreshTask;

public class Refresher {
    public final Handler handler;
    public final RefreshTask refreshTask = new RefreshTask(this);
    private final Runnable update;

    public Refresher(Handler handler, Runnable update) {
        this.handler = handler;
        this.update = update;
    }

    public void refresh() {
        update.run();
    }
}
