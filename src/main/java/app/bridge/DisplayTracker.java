package app.bridge;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The process's one record of the displays and their metrics. The cached values stay valid until
 * a display is added, changed or removed, when its DisplayCallback drops them.
 */
public final class DisplayTracker {
    public static volatile DisplayTracker instance;

    /** Guards both caches. */
    public final Object lock = new Object();
    public final Context context;
    public Display[] cachedDisplays;
    public DisplayMetrics cachedMetrics;

    public DisplayTracker(Context context) {
        this.context = context;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(new DisplayCallback(0, this), new Handler(Looper.getMainLooper()));
    }
}
