/*
 * Adapts one DisplayManager listener slot to two uses, chosen by a variant fixed at construction.
 * Variant 0 fans display events out to a group of listeners. Any other variant pushes the default
 * display's refresh rate into a VsyncWaiter.
 */
package app.bridge2;

import android.hardware.display.DisplayManager;
import android.view.Display;

import io.flutter.view.VsyncWaiter;

import java.util.ArrayList;

/**
 * With variant 0, target is an ArrayList of listeners and all three events are fanned out to them.
 * With any other variant, target is a VsyncWaiter and only onDisplayChanged does anything.
 */
public final class DisplayEventRelay implements DisplayManager.DisplayListener {
    public final int variant;
    public final Object target;
    public final DisplayManager displayManager;

    /**
     * target must match the variant, an ArrayList of DisplayListener for 0 and a VsyncWaiter
     * otherwise, or the casts in the callbacks fail.
     */
    public DisplayEventRelay(Object target, DisplayManager displayManager, int variant) {
        this.variant = variant;
        this.target = target;
        this.displayManager = displayManager;
    }

    private final void ignoreDisplayAdded(int i) {}

    private final void ignoreDisplayRemoved(int i) {}

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
        switch (this.variant) {
            case 0:
                ArrayList arrayList = (ArrayList) this.target;
                int size = arrayList.size();
                // The size is read once before the loop, and listeners are called in list order.
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayAdded(displayId);
                }
                break;
            default:
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        switch (this.variant) {
            case 0:
                // A change is forwarded only while the manager still returns a display for that
                // id.
                if (displayManager.getDisplay(displayId) != null) {
                    ArrayList arrayList = (ArrayList) this.target;
                    int size = arrayList.size();
                    for (int index = 0; index < size; index++) {
                        ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayChanged(displayId);
                    }
                    break;
                }
                break;
            default:
                // Only the default display updates the refresh rate.
                if (displayId == Display.DEFAULT_DISPLAY) {
                    // The rate is read from the default display itself, not from the changed id.
                    float refreshRate = this.displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
                    VsyncWaiter waiter = (VsyncWaiter) this.target;
                    // The period is one second in nanoseconds divided by the rate, truncated: at
                    // 60 Hz, 1e9 / 60 gives 16666666 ns; at 120 Hz, 8333333 ns. The same rate goes
                    // to the engine through flutterJNI.
                    waiter.refreshPeriodNanos = (long) (1E09 / refreshRate);
                    waiter.flutterJNI.setRefreshRateFPS(refreshRate);
                }
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
        // Like addition, removal is forwarded unconditionally for variant 0 and ignored otherwise.
        switch (this.variant) {
            case 0:
                ArrayList arrayList = (ArrayList) this.target;
                int size = arrayList.size();
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayRemoved(displayId);
                }
                break;
            default:
                break;
        }
    }
}
