package app.channel;

import ai.sellevik.app.MainActivity;

import android.view.Window;
import android.view.WindowManager;

/**
 * Applies a window toggle on the UI thread: kind 0 keeps the screen on, kind 1 raises the window
 * brightness to the maximum. {@code on == false} undoes the change.
 */
public final class UiToggleTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean on;

    /** Keep-screen-on toggle (kind 0). */
    public UiToggleTask(boolean on, MainActivity activity) {
        this(activity, on, 0);
    }

    public UiToggleTask(MainActivity activity, boolean on, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.on = on;
    }

    @Override
    public void run() {
        Window window = activity.getWindow();
        if (kind == 0) {
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            return;
        }
        // Off hands the brightness back to the system setting.
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.screenBrightness = on
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(attrs);
    }
}
