/*
 * Runs the meeting as a foreground service. Its notification text, channel name, camera flag and
 * viewer flag live in static fields, so they persist across start commands and service instances.
 * Each start intent is first checked for the STOP action. Otherwise the intent overwrites only the
 * statics it carries extras for, the foreground types are computed from permissions and those
 * flags, and the service enters the foreground with a fresh notification. Results are published in
 * serviceRunning and lastStartError; a failed camera update gets one retry without the camera
 * type.
 */
package ai.sellevik.app;

import app.bridge.ServiceLauncher;
import app.bridge.Strings;

import app.foreground.ForegroundCompat;
import app.notification.ForegroundBehavior;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.channel.NotificationChannels;

import java.util.Objects;

public final class MeetingService extends Service {
    /**
     * Holds the last failure as simple class name, ": " and message, and is cleared by each
     * successful start; volatile so other threads see the latest write.
     */
    public static volatile String lastStartError = null;
    public static String notificationTitle = null;
    public static String notificationText = null;
    public static String notificationChannel = null;
    public static boolean cameraEnabled = false;
    public static boolean viewerMode = false;
    /**
     * Set only after entering the foreground succeeds; cleared on stop, task removal and destroy.
     */
    public static volatile boolean serviceRunning = false;

    /**
     * Below API 30 no type is requested. In viewer mode only media playback (2) is used. Otherwise
     * microphone (128) is requested if RECORD_AUDIO is granted, and camera (64) is added if
     * withCamera is true and CAMERA is granted. For example, both granted with withCamera true
     * gives 192.
     */
    public final int foregroundServiceTypes(boolean withCamera) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        if (viewerMode) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        int types = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        return (!withCamera || checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) ? types : types | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    }

    public final Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannels.newMeetingBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Uses the package's launcher intent when there is one, otherwise an explicit MainActivity
        // intent; NEW_TASK is needed because the activity is started from a service.
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            launchIntentForPackage = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Request code 0 makes every build reuse and update one PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(this, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Null statics fall back to string resources, so a start without title or text still shows
        // both.
        String title = notificationTitle;
        if (title == null) {
            title = getString(R.string.meeting_notification_title);
        }
        builder.setContentTitle(title);
        String text = notificationText;
        if (text == null) {
            text = getString(R.string.meeting_notification_text);
        }
        builder.setContentText(text).setSmallIcon(android.R.drawable.presence_video_online).setContentIntent(activity).setOngoing(true).setCategory(Notification.CATEGORY_CALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundBehavior.apply(builder);
        }
        return builder.build();
    }

    public final void ensureNotificationChannel() {
        NotificationManager notificationManager;
        // Channels exist only from API 26; below that, or without a notification manager, nothing
        // is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (notificationManager = getSystemService(NotificationManager.class)) == null) {
            return;
        }
        String channelName = notificationChannel;
        if (channelName == null) {
            channelName = getString(R.string.meeting_notification_channel);
        }
        NotificationChannel existingChannel = ServiceLauncher.getMeetingChannel(notificationManager);
        // An existing channel is renamed only when the configured name differs, then resubmitted;
        // resubmitting a channel with the same id updates its name.
        if (existingChannel != null) {
            if (!Objects.equals(existingChannel.getName(), channelName)) {
                existingChannel.setName(channelName);
            }
            notificationManager.createNotificationChannel(existingChannel);
            return;
        }
        NotificationChannels.beginChannelSetup();
        NotificationChannel newChannel = NotificationChannels.newMeetingChannel(channelName);
        NotificationChannels.configureChannel(newChannel);
        notificationManager.createNotificationChannel(newChannel);
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        serviceRunning = false;
        super.onDestroy();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after a kill.
     */
    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is checked before any extras are read, so a stop intent never changes the stored
        // notification values.
        if (Objects.equals(intent != null ? intent.getAction() : null, "ai.sellevik.app.meeting.STOP")) {
            serviceRunning = false;
            // STOP_FOREGROUND_REMOVE takes the notification down with the service.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each extra replaces its static only when present; an UPDATE carrying only camera=true
        // keeps the earlier title, text, channel and viewer flag and adds the camera type.
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (title != null) {
                notificationTitle = title;
            }
            String text = intent.getStringExtra("text");
            if (text != null) {
                notificationText = text;
            }
            String channel = intent.getStringExtra("channel");
            if (channel != null) {
                notificationChannel = channel;
            }
        }
        if (intent != null && intent.hasExtra("viewer")) {
            viewerMode = intent.getBooleanExtra("viewer", false);
        }
        if (intent != null && intent.hasExtra("camera")) {
            cameraEnabled = intent.getBooleanExtra("camera", false);
        }
        boolean isUpdate = Objects.equals(intent != null ? intent.getAction() : null, "ai.sellevik.app.meeting.UPDATE");
        // Computed after the extras are applied, so the types follow this intent's camera flag.
        int serviceTypes = foregroundServiceTypes(cameraEnabled);
        try {
            ensureNotificationChannel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the types are passed through ForegroundCompat; older versions use
                // the two-argument startForeground, which takes no type.
                ForegroundCompat.startMeetingForeground(this, buildNotification(), serviceTypes);
            } else {
                startForeground(ForegroundCompat.MEETING_NOTIFICATION_ID, buildNotification());
            }
            serviceRunning = true;
            lastStartError = null;
            return START_NOT_STICKY;
        } catch (Exception e) {
            lastStartError = Strings.concat(e.getClass().getSimpleName(), ": ", e.getMessage());
            Log.w("VzMeetingService", "startForeground(types=" + serviceTypes + ", update=" + isUpdate + ") failed: " + lastStartError);
            // On an update with the camera, retry without the camera type.
            if (isUpdate && cameraEnabled) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundCompat.startMeetingForeground(this, buildNotification(), foregroundServiceTypes(false));
                    }
                    serviceRunning = true;
                } catch (Exception e2) {
                    Log.w("VzMeetingService", "fallback startForeground failed: " + e2.getMessage());
                }
            } else if (!serviceRunning) {
                // Reached when the start failed and the service is not flagged as running, so it
                // stops; a failure while already running leaves the service up in its earlier
                // foreground state.
                stopSelf();
            }
            return START_NOT_STICKY;
        }
    }

    @Override // android.app.Service
    public final void onTaskRemoved(Intent intent) {
        // Removing the app's task also ends the meeting service and its notification.
        serviceRunning = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(intent);
    }
}
