// Stand-in for the display library's refresh task: the Runnable a Refresher posts to refresh again.
package refresh;

import display.Refresher;

public final class RefreshTask implements Runnable {
    private final Refresher refresher;

    public RefreshTask(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.refresh();
    }
}
