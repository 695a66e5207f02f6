package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.channel.NotificationChannels;

/**
 * Starts the app's foreground services (API 26+) and looks up the meeting notification channel.
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    /** Starts the service as a foreground service; it must call startForeground soon after. */
    public static void launch(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** The meeting service's channel, or null before it was created. */
    public static NotificationChannel getMeetingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(NotificationChannels.MEETING_CHANNEL_ID);
    }
}
