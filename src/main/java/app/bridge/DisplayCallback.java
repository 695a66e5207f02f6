/*
 * Reacts to display events in one of two ways, chosen by kind. With kind 0, every add, change or
 * remove clears a DisplayTracker's cached display list and metrics under its lock, so the next
 * reader must rebuild them. With any other kind, only a change does anything: the Refresher
 * refreshes at once and then posts its refresh task twice more on its handler, at 150 ms and 500
 * ms. The two delayed runs are independent posts, so a burst of changes queues two runs per
 * change.
 */
package app.bridge;

import android.hardware.display.DisplayManager;
import android.os.Handler;

import refresh.RefreshTask;

import display.Refresher;

// Kind 0 drops a DisplayTracker's cached values; any other kind refreshes a Refresher on change.
public final class DisplayCallback implements DisplayManager.DisplayListener {
    public final int kind;
    public final Object target;

    public DisplayCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void onAdded(int displayId) {
    }

    private final void onRemoved(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
        switch (this.kind) {
            case 0:
                DisplayTracker displayTracker = (DisplayTracker) this.target;
                // Both caches are cleared inside one lock, so a reader that takes the same lock
                // never sees one cleared and the other stale.
                synchronized (displayTracker.lock) {
                    displayTracker.cachedDisplays = null;
                    displayTracker.cachedMetrics = null;
                }
                break;
            default:
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        switch (this.kind) {
            case 0:
                DisplayTracker displayTracker = (DisplayTracker) this.target;
                synchronized (displayTracker.lock) {
                    displayTracker.cachedDisplays = null;
                    displayTracker.cachedMetrics = null;
                }
                break;
            default:
                Refresher refresher = (Refresher) this.target;
                // The first refresh runs at once, on the thread that calls the listener.
                refresher.refresh();
                Handler handler = refresher.handler;
                RefreshTask refreshTask = refresher.refreshTask;
                // Both delays count from now, so the task runs again about 150 ms and about 500 ms
                // after the change.
                handler.postDelayed(refreshTask, 150L);
                handler.postDelayed(refreshTask, 500L);
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
        switch (this.kind) {
            case 0:
                DisplayTracker displayTracker = (DisplayTracker) this.target;
                synchronized (displayTracker.lock) {
                    displayTracker.cachedDisplays = null;
                    displayTracker.cachedMetrics = null;
                }
                break;
            default:
                break;
        }
    }
}
