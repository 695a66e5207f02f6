/*
 * One class with two roles chosen by constructor. Mode 0 receives PackageInstaller session results
 * and reports them, or falls back to intent install. Mode 1 is an EventChannel stream handler that
 * sends the active network's transports to Dart. Its four untyped fields mean different things per
 * mode and are cast at each use. In mode 1, onListen registers a default-network callback and
 * posts an initial snapshot, each broadcast pushes a fresh snapshot, and onCancel unregisters.
 */
package app.channel;

import ai.sellevik.app.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.connectivity.ConnectivityCallback;
import app.dispatch.ListenerRunnable;
import app.media.PackageSigners;
import app.network.NetworkMonitor;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

/**
 * mode 0：接收 PackageInstaller session 的状态回流：
 *  - {@code STATUS_SUCCESS} → 回报 "success"
 *  - {@code STATUS_PENDING_USER_ACTION} → startActivity(confirm intent) 拉起系统确认框
 *  - {@code STATUS_FAILURE_ABORTED} → 回报 "cancelled"
 *  - 其他状态 → 有安装路径时改用备用安装路径，否则回报 "failed"
 *
 * <p>mode 1：作为 EventChannel 的 StreamHandler，把当前网络能力推给 Dart。
 */
public final class SessionStatusReceiver extends BroadcastReceiver implements EventChannel.StreamHandler {
  /**
   * Fixed at construction. onListen and onCancel cast source to NetworkMonitor, so they are only
   * valid on mode 1 instances.
   */
  public final int mode;
  /** mode 0 为 Context；mode 1 为已注册的网络回调。 */
  public Object context;
  /** mode 0 为安装路径持有者；mode 1 为 EventSink。 */
  public Object eventSink;
  /** mode 0 为 MainActivity；mode 1 为 NetworkMonitor。 */
  public final Object source;
  /** mode 0 为 MethodChannel；mode 1 为主线程 Handler。 */
  public final Object handler;

  public SessionStatusReceiver(MainActivity activity, Ref.ObjectRef<String> installState,
                               MethodChannel resultRelay, Context context) {
    this.mode = 0;
    this.source = activity;
    this.eventSink = installState;
    this.handler = resultRelay;
    this.context = context;
  }

  /**
   * context and eventSink stay null until onListen runs.
   */
  public SessionStatusReceiver(Context context, NetworkMonitor networkMonitor) {
    this.mode = 1;
    this.handler = new Handler(Looper.getMainLooper());
    this.source = networkMonitor;
  }

  @Override
  public void onCancel(Object arguments) {
    // Null when not listening, so a cancel without a prior listen does nothing.
    final ConnectivityCallback callback = (ConnectivityCallback) context;
    if (callback != null) {
      try {
        ((NetworkMonitor) source).connectivityManager.unregisterNetworkCallback(callback);
      } catch (Exception ignored) {
        // 已注销或从未注册
      } finally {
        // Cleared even when unregistering throws, so the next onListen starts from a clean state.
        context = null;
      }
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Stored before the callback is registered, so pushes triggered by the callback have a sink.
    this.eventSink = events;
    final ConnectivityCallback callback = new ConnectivityCallback(this);
    context = callback;
    final NetworkMonitor monitor = (NetworkMonitor) source;
    monitor.connectivityManager.registerDefaultNetworkCallback(callback);
    final ConnectivityManager manager = monitor.connectivityManager;
    // Snapshot taken at listen time, then posted on the main thread through the handler.
    final ArrayList<String> initial = NetworkMonitor.transportsOf(
        manager.getNetworkCapabilities(manager.getActiveNetwork()));
    ((Handler) handler).post(new ListenerRunnable(7, this, initial));
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void onReceive(Context ctx, Intent intent) {
    switch (mode) {
      case 0: {
        final Context context = (Context) this.context;
        final Ref.ObjectRef<?> installState = (Ref.ObjectRef<?>) eventSink;
        final MethodChannel relay = (MethodChannel) this.handler;
        final MainActivity activity = (MainActivity) source;

        // A missing status defaults to STATUS_FAILURE and lands in the default branch.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        switch (status) {
          case PackageInstaller.STATUS_SUCCESS: {
            PackageSigners.reportStatus(activity, relay, "success", null);
            break;
          }
          case PackageInstaller.STATUS_FAILURE_ABORTED: {
            PackageSigners.reportStatus(activity, relay, "cancelled", msg);
            break;
          }
          case PackageInstaller.STATUS_PENDING_USER_ACTION: {
            // If the confirm intent is absent, nothing is reported for this status.
            final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
              try {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(confirm);
                PackageSigners.reportStatus(activity, relay, "pendingUser", null);
              } catch (Exception e) {
                // If the confirm screen cannot be started, this takes the same fallback as the
                // default branch.
                final String path = (String) installState.element;
                if (path != null) PackageSigners.installWithIntent(context, activity, relay, path);
                else PackageSigners.reportStatus(activity, relay, "failed", e.getMessage());
              }
            }
            break;
          }
          default: {
            Log.w("VzAppUpdate", "session install status=" + status + " msg=" + msg);
            // 其他非成功状态：有安装路径时改用备用安装路径
            final String path = (String) installState.element;
            if (path != null) {
              PackageSigners.installWithIntent(context, activity, relay, path);
            } else {
              PackageSigners.reportStatus(activity, relay, "failed", "status=" + status + " " + msg);
            }
            break;
          }
        }
        return;
      }

      default: {
        // Null before the first onListen, so broadcasts that arrive earlier are ignored.
        final EventChannel.EventSink s = (EventChannel.EventSink) eventSink;
        if (s != null) {
          final ConnectivityManager manager = ((NetworkMonitor) source).connectivityManager;
          s.success(NetworkMonitor.transportsOf(
              manager.getNetworkCapabilities(manager.getActiveNetwork())));
        }
        return;
      }
    }
  }
}
