/*
 * Holds a foreground notification during a self-update. Each start command merges the title, text,
 * channel and progress extras into static fields, rebuilds the notification and re-enters the
 * foreground with it. Because the fields are static, omitted extras keep their values across
 * commands and across service instances. The STOP action, task removal and destruction each clear
 * running.
 */
package ai.sellevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.channel.NotificationChannels;
import app.foreground.ForegroundCompat;
import app.notification.ForegroundBehavior;

/**
 * 自更新期间承载前台通知的 foreground service。
 *
 * <p>标题、正文、通道名与进度由启动 intent 的 extra 更新；收到 STOP action 时停止。
 */
public final class UpdateService extends Service {

  private static final int NOTIFICATION_ID = 23059;

  /**
   * Volatile because other components, such as UpdateMethodHandler, read it outside this service.
   * It becomes true only after a successful foreground start.
   */
  public static volatile boolean running;

  public static String title;  // 为 null 时显示 "SelleVik"
  public static String text;
  /**
   * A null value makes ensureNotificationChannel use "SelleVik".
   */
  public static String channelName;
  public static int progress = -1;  // <0 或 >100 = indeterminate

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // STOP is checked before any extras are read, so stopping leaves the stored title, text,
    // channel and progress untouched for the next start.
    if (intent != null && "ai.sellevik.app.update.STOP".equals(intent.getAction())) {
      running = false;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // 未传入的 extra 保留上一次的值
    if (intent != null) {
      final String newTitle = intent.getStringExtra("title");
      if (newTitle != null) title = newTitle;
    }
    if (intent != null) {
      final String newText = intent.getStringExtra("text");
      if (newText != null) text = newText;
    }
    if (intent != null) {
      final String newChannel = intent.getStringExtra("channel");
      if (newChannel != null) channelName = newChannel;
    }
    // Changed only when the extra is present. getIntExtra still yields -1 if the extra holds a
    // non-int value.
    if (intent != null && intent.hasExtra("progress")) {
      progress = intent.getIntExtra("progress", -1);
    }
    try {
      ensureNotificationChannel();
      final Notification notification = buildNotification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundCompat.startUpdateForeground(this, notification);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
      // Set only after success. A later failed command leaves an earlier true in place, and the
      // catch below relies on that.
      running = true;
    } catch (Exception e) {
      Log.w("VzUpdateService", "startForeground failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      // 已处于 foreground 时不停止；否则 stopSelf 避免僵死
      if (!running) stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Cleared before stopping, so a stopKeepAlive that races with removal sends nothing.
    running = false;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  public final void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm == null) return;
      // A null channel name falls back to "SelleVik". The existing channel is re-registered on every
      // start command, whether or not the name changed.
      final String targetName = channelName != null ? channelName : "SelleVik";
      NotificationChannel current = NotificationChannels.getUpdateChannel(nm);
      if (current != null) {
        if (!java.util.Objects.equals(current.getName(), targetName)) {
          current.setName(targetName);
        }
        nm.createNotificationChannel(current);
        return;
      }
      // First use: the channel is created with the resolved name, or with "SelleVik" when
      // channelName is null.
      NotificationChannels.beginChannelSetup();
      final NotificationChannel ch = NotificationChannels.newUpdateChannel(targetName);
      NotificationChannels.configureChannel(ch);
      nm.createNotificationChannel(ch);
    }
  }

  @SuppressWarnings("deprecation")
  public final Notification buildNotification() {
    final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationChannels.newUpdateBuilder(this)
        : new Notification.Builder(this);
    // 点击通知打开 App 入口
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // If the package has no launcher intent, the intent falls back to MainActivity explicitly.
    if (launchIntent != null) {
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    } else {
      launchIntent = new Intent(this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
    // FLAG_IMMUTABLE supplies the mutability flag that S and later require.
    final PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    builder
        .setContentTitle(title == null ? "SelleVik" : title)
        .setContentText(text == null ? "" : text)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentIntent(pi)
        .setOngoing(true)
        .setOnlyAlertOnce(true);
    // progress 不在 0..100 时显示不确定进度
    if (progress >= 0 && progress <= 100) {
      // Example: progress 42 shows a 42/100 bar, while -1 or 150 falls to the indeterminate
      // branch.
      builder.setProgress(100, progress, false);
    } else {
      builder.setProgress(0, 0, true);
    }
    // ForegroundBehavior is applied only on S and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ForegroundBehavior.apply(builder);
    }
    return builder.build();
  }

}
