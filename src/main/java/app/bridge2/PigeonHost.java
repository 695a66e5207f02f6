/*
 * Holds the registrar shared by helpers such as DownloadHandler and JsBridge, which post their
 * tasks through its pigeonRegistrar field. Two static helpers act on the platform. applyInsetTypes
 * folds a list of inset types into one bitmask and installs a matching listener on a view.
 * watchDisplays builds a HostedInstance and regroups any display listeners registered during its
 * construction behind a single relay.
 */
package app.bridge2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.View;

import app.common.PigeonRegistrar;
import app.insets.MaskedInsetsListener;
import app.media.DisplayListeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PigeonHost {
    /**
     * Read by DownloadHandler and JsBridge to post their tasks, and by watchDisplays for its
     * context.
     */
    public final PigeonRegistrar pigeonRegistrar;

    /**
     * Every kind, the default case included, stores the registrar the same way, so kind never
     * changes the built object.
     */
    public PigeonHost(PigeonRegistrar registrar, int kind) {
        switch (kind) {
            case 1:
                this.pigeonRegistrar = registrar;
                break;
            case 2:
                this.pigeonRegistrar = registrar;
                break;
            case 3:
                this.pigeonRegistrar = registrar;
                break;
            case 4:
                this.pigeonRegistrar = registrar;
                break;
            case 5:
                this.pigeonRegistrar = registrar;
                break;
            case 6:
                this.pigeonRegistrar = registrar;
                break;
            case 7:
                this.pigeonRegistrar = registrar;
                break;
            case 8:
                this.pigeonRegistrar = registrar;
                break;
            case 9:
                this.pigeonRegistrar = registrar;
                break;
            case 10:
                this.pigeonRegistrar = registrar;
                break;
            case 11:
                this.pigeonRegistrar = registrar;
                break;
            case 12:
                this.pigeonRegistrar = registrar;
                break;
            case 13:
                this.pigeonRegistrar = registrar;
                break;
            case 14:
                this.pigeonRegistrar = registrar;
                break;
            default:
                this.pigeonRegistrar = registrar;
                break;
        }
    }

    public static void applyInsetTypes(final View view, List<InsetType> list) {
        // An empty list installs a different callback instead of a mask listener; either way the
        // new listener replaces any earlier one, since a view keeps only one.
        if (list.isEmpty()) {
            InsetsCallback callback = new InsetsCallback(3);
            view.setOnApplyWindowInsetsListener(callback);
            return;
        }
        // Each type ORs its bits into the mask, so order and duplicates do not matter: STATUS_BARS
        // plus NAVIGATION_BARS gives 1 | 2 = 3. A type without a case adds nothing, so a list of
        // only such types still installs a listener with mask 0.
        int mask = 0;
        for (InsetType type : list) {
            switch (type) {
                case SYSTEM_BARS:
                    mask |= 519;
                    break;
                case DISPLAY_CUTOUT:
                    mask |= 128;
                    break;
                case CAPTION_BAR:
                    mask |= 4;
                    break;
                case IME:
                    mask |= 8;
                    break;
                case MANDATORY_SYSTEM_GESTURES:
                    mask |= 32;
                    break;
                case NAVIGATION_BARS:
                    mask |= 2;
                    break;
                case STATUS_BARS:
                    mask |= 1;
                    break;
                case SYSTEM_GESTURES:
                    mask |= 16;
                    break;
                case TAPPABLE_ELEMENT:
                    mask |= 64;
                    break;
                default:
                    break;
            }
        }
        MaskedInsetsListener listener = new MaskedInsetsListener(mask, 4);
        view.setOnApplyWindowInsetsListener(listener);
    }

    public HostedInstance watchDisplays() {
        // Listeners are snapshotted before and after the HostedInstance constructor; their
        // difference, compared by equals, is taken as the listeners it registered.
        DisplayManager displayManager = (DisplayManager) this.pigeonRegistrar.context.getSystemService(Context.DISPLAY_SERVICE);
        ArrayList existingListeners = DisplayListeners.snapshot(displayManager);
        HostedInstance instance = new HostedInstance(this);
        ArrayList addedListeners = DisplayListeners.snapshot(displayManager);
        addedListeners.removeAll(existingListeners);
        // Listeners added while creating the instance are replaced by a relay that skips removed displays.
        if (!addedListeners.isEmpty()) {
            // Each new listener is unregistered and the group is re-registered as one variant-0
            // relay; a null handler makes the manager deliver events on the calling thread's
            // looper. With no new listeners nothing changes.
            Iterator it = addedListeners.iterator();
            while (it.hasNext()) {
                DisplayManager.DisplayListener displayListener = (DisplayManager.DisplayListener) it.next();
                displayManager.unregisterDisplayListener(displayListener);
            }
            displayManager.registerDisplayListener(new DisplayEventRelay(addedListeners, displayManager, 0), null);
        }
        return instance;
    }
}
