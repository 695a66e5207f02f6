package app.notification;

import android.app.Notification;

/**
 * API 31+: shows a foreground service's notification at once instead of after the system's delay.
 */
public final class ForegroundBehavior {
    private ForegroundBehavior() {
    }

    public static void apply(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
