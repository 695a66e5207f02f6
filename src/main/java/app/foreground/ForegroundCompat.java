package app.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

/**
 * API 29+ calls: the services' typed foreground starts (each with its own notification id) and the
 * steps that build the playback-capture configuration for screen audio.
 */
public final class ForegroundCompat {
    public static final int SCREEN_SHARE_NOTIFICATION_ID = 23057;
    public static final int MEETING_NOTIFICATION_ID = 23058;
    public static final int UPDATE_NOTIFICATION_ID = 23059;

    private ForegroundCompat() {
    }

    /** Meeting service start with the given service types. */
    public static void startMeetingForeground(Service service, Notification notification, int types) {
        service.startForeground(MEETING_NOTIFICATION_ID, notification, types);
    }

    /** Screen share service start with the given service types. */
    public static void startScreenShareForeground(Service service, Notification notification, int types) {
        service.startForeground(SCREEN_SHARE_NOTIFICATION_ID, notification, types);
    }

    /** Update service start: the download runs as data sync. */
    public static void startUpdateForeground(Service service, Notification notification) {
        service.startForeground(UPDATE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** Called before the playback-capture builder is made; nothing needs preparing here. */
    public static void prepare() {
    }

    public static AudioPlaybackCaptureConfiguration.Builder newBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    /** Media playback (music, video) is captured. */
    public static AudioPlaybackCaptureConfiguration.Builder addMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }

    /** Game audio is captured. */
    public static AudioPlaybackCaptureConfiguration.Builder addGameUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
    }

    /** Audio without a declared usage is captured. */
    public static AudioPlaybackCaptureConfiguration.Builder addUnknownUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
    }
}
