/*
 * Keeps the three channel ids in one place so that channel creation, channel lookup and the
 * notification builders agree; a builder made here posts to a channel only if a channel with that
 * id has been created. Setup runs in this order: beginChannelSetup, then a new*Channel call, then
 * configureChannel on the result.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification channels and builders of the three foreground services (API 26+). The channels are
 * quiet: low importance, no badge, no sound or vibration.
 */
public final class NotificationChannels {
    /**
     * Android keeps a channel's settings once it is created, so changing an id makes a new channel
     * rather than altering the old one.
     */
    public static final String MEETING_CHANNEL_ID = "meeting";
    public static final String SCREEN_SHARE_CHANNEL_ID = "screen_share";
    public static final String UPDATE_CHANNEL_ID = "app_update";

    private NotificationChannels() {
    }

    /** Called before a channel is built; a channel needs no preparation here. */
    public static void beginChannelSetup() {
    }

    public static NotificationChannel newMeetingChannel(String name) {
        return new NotificationChannel(MEETING_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel newScreenShareChannel(String name) {
        return new NotificationChannel(SCREEN_SHARE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel newUpdateChannel(String name) {
        return new NotificationChannel(UPDATE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The system ignores sound, vibration and badge changes made after the channel is created, so
     * this must be applied before creation.
     */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    /**
     * Returns null when no channel with this id has been created yet.
     */
    public static NotificationChannel getScreenShareChannel(NotificationManager manager) {
        return manager.getNotificationChannel(SCREEN_SHARE_CHANNEL_ID);
    }

    public static NotificationChannel getUpdateChannel(NotificationManager manager) {
        return manager.getNotificationChannel(UPDATE_CHANNEL_ID);
    }

    public static Notification.Builder newMeetingBuilder(Context context) {
        return new Notification.Builder(context, MEETING_CHANNEL_ID);
    }

    public static Notification.Builder newScreenShareBuilder(Context context) {
        return new Notification.Builder(context, SCREEN_SHARE_CHANNEL_ID);
    }

    public static Notification.Builder newUpdateBuilder(Context context) {
        return new Notification.Builder(context, UPDATE_CHANNEL_ID);
    }
}
