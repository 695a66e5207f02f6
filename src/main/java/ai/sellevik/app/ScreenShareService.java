/*
 * Keeps screen sharing alive as a foreground service. onCreate sets the static running flag and
 * schedules the watchdog on the main handler. Each start command either defers
 * startForegroundSafely by a test delay or calls it at once. startForegroundSafely hands its
 * outcome to the static pendingResultCallback and then clears it. Task removal and destruction
 * both stop every registered capture and release audio capture. Only onDestroy also cancels the
 * handler's pending tasks and clears isRunning.
 */
package ai.sellevik.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import app.actions.DelayedScreenShareStart;
import app.bridge.ResultCallback;
import app.channel.NotificationChannels;
import app.foreground.ForegroundCompat;
import app.timers.ScreenShareWatchdog;

import com.valsaza.webrtc.ScreenCaptureRegistry;
import com.valsaza.webrtc.audio.ScreenAudioCapture;

/**
 * 承载屏幕共享的 foreground service。
 *
 * <p>onDestroy / onTaskRemoved 时通过 {@link ScreenCaptureRegistry#stopAll} 释放所有采集。
 */
public final class ScreenShareService extends Service {
  private static final int NOTIFICATION_ID = 23057;

  /**
   * Static, so it is shared by every instance and read without an instance. It is set in onCreate
   * and cleared only in onDestroy, so after onTaskRemoved it stays true until the stopSelf it
   * issues leads to destruction.
   */
  public static boolean isRunning = false;

  /**
   * Main-looper handler that carries the watchdog post; onDestroy wipes every callback and message
   * on it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /** onCreate 后 5s 执行的延时任务。 */
  public final ScreenShareWatchdog watchdog = new ScreenShareWatchdog(15, this);

  /**
   * Monotonic time from elapsedRealtime, so wall-clock changes do not affect it; it is stamped in
   * onCreate and stamped again on every start command.
   */
  public long startTimeMillis;
  /**
   * Reset to false on each start command.
   */
  public boolean stopRequested;

  /** 待决议的启动回调：startForeground 成功时回调 null，失败时回调错误信息。 */
  public static ResultCallback pendingResultCallback;

  @Override
  public void onCreate() {
    super.onCreate();
    isRunning = true;
    startTimeMillis = SystemClock.elapsedRealtime();
    // Fires once, 5000 ms after creation, unless onDestroy removes it first.
    handler.postDelayed(watchdog, 5000L);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startTimeMillis = SystemClock.elapsedRealtime();
    stopRequested = false;
    // A null intent or a missing extra gives 0, which takes the direct startForegroundSafely path
    // below.
    long testDelayMillis = intent != null ? intent.getLongExtra("test_delay_ms", 0L) : 0L;
    if (testDelayMillis > 0L) {
      // 测试用：延迟处理启动
      new Handler(Looper.getMainLooper()).postDelayed(new DelayedScreenShareStart(27, this), testDelayMillis);
      // START_NOT_STICKY: if the process is killed, the system does not recreate the service with
      // a null intent.
      return START_NOT_STICKY;
    }
    startForegroundSafely();
    return START_NOT_STICKY;
  }

  /** task 被划走时释放屏幕采集与音频采集并停止服务。 */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Captures are stopped before the foreground notification is removed and the service is
    // stopped.
    ScreenCaptureRegistry.stopAll("task removed");
    ScreenAudioCapture.instance.releaseAll();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Cleared first so the watchdog cannot run while captures are being torn down.
    handler.removeCallbacksAndMessages(null);
    ScreenCaptureRegistry.stopAll("service destroyed");
    ScreenAudioCapture.instance.releaseAll();
    isRunning = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * errorMessage stays null on success; any exception from channel setup, building or promotion is
   * turned into "SimpleName: message" after stopSelf. The callback is taken and cleared before it
   * is used, so each registered callback is delivered at most once. With no callback, a success is
   * undone at once, and a failure has already stopped the service.
   */
  public final void startForegroundSafely() {
    String errorMessage = null;
    try {
      ensureNotificationChannel();
      Notification notification =
          buildNotification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 已授权的 camera/microphone 一并声明为 FGS type
        int fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          if (checkSelfPermission(Manifest.permission.CAMERA)
              == PackageManager.PERMISSION_GRANTED) {
            fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
          }
          if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              == PackageManager.PERMISSION_GRANTED) {
            fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
          }
        }
        ForegroundCompat.startScreenShareForeground(this, notification, fgsType);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception e) {
      stopSelf();
      errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    // Cleared before the callback runs, so a callback that registers a new pending callback is not
    // wiped by this call.
    ResultCallback callback = pendingResultCallback;
    pendingResultCallback = null;
    if (callback == null && errorMessage == null) {
      // 无人等待结果时直接停止 foreground 并退出服务
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }
    if (callback != null) callback.onResult(errorMessage);
  }

  /**
   * On O and later, creates the channel when it is absent. Otherwise it re-registers the channel
   * only when its stored name differs from the current localized string, for example after a
   * locale change. When there is no NotificationManager, it does nothing.
   */
  public final void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm == null) return;
      NotificationChannel current =
          NotificationChannels.getScreenShareChannel(nm);
      if (current == null) {
        NotificationChannels.beginChannelSetup();
        NotificationChannel ch =
            NotificationChannels.newScreenShareChannel(getString(R.string.screen_share_channel_name));
        NotificationChannels.configureChannel(ch);
        nm.createNotificationChannel(ch);
        return;
      }
      String expectedName = getString(R.string.screen_share_channel_name);
      boolean nameChanged = !java.util.Objects.equals(current.getName(), expectedName);
      if (nameChanged) {
        current.setName(expectedName);
        nm.createNotificationChannel(current);
      }
    }
  }

  @SuppressWarnings("deprecation")
  private Notification buildNotification() {
    // Below O, the builder has no channel.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationChannels.newScreenShareBuilder(this)
        : new Notification.Builder(this);
    builder
        .setContentTitle(getString(R.string.screen_share_notification_title))
        .setContentText(getString(R.string.screen_share_notification_text))
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setOngoing(true);
    return builder.build();
  }
}
