/*
 * Answers the app-update MethodChannel by method name. Keep-alive calls pack their arguments into
 * UpdateService intents. selfInfo and inspectApk return ordered maps of package, versionCode and
 * signers. install records the APK path in the shared installState, then tries a session install,
 * falling back to intent install. canInstall and openInstallSettings cover the unknown-sources
 * permission. Any exception not caught inside a case becomes an "app_update_failed" error.
 */
package app.channel;

import ai.sellevik.app.MainActivity;
import ai.sellevik.app.UpdateService;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.bridge.ServiceLauncher;
import app.media.PackageSigners;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Ref;

/**
 * 应用内自更新通道：保活通知、安装权限查询与设置、selfInfo(本机包名+版本+签名)、
 * inspectApk(候选 APK 包名+版本+签名)与安装。
 */
public final class UpdateMethodHandler implements MethodChannel.MethodCallHandler {
  public final Context context;
  public final MainActivity activity;
  /** 最近一次安装的 APK 路径，与 {@link SessionStatusReceiver} 共享。 */
  public final Ref.ObjectRef<String> installState;

  /**
   * Passed, together with statusReceiver, to PackageSigners.installWithSession.
   */
  public final Ref.BooleanRef receiverRegistered;
  public final SessionStatusReceiver statusReceiver;
  public final MethodChannel resultRelay;

  public UpdateMethodHandler(
          Context context,
          MainActivity activity, Ref.ObjectRef<String> installState,
          Ref.BooleanRef receiverRegistered, SessionStatusReceiver statusReceiver, MethodChannel resultRelay) {
    this.context = context;
    this.activity = activity;
    this.installState = installState;

    this.receiverRegistered = receiverRegistered;
    this.statusReceiver = statusReceiver;
    this.resultRelay = resultRelay;
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void onMethodCall(MethodCall call,
                                 MethodChannel.Result result) {
    try {
      final String method = call.method;
      // A call with no method name is answered with notImplemented.
      if (method == null) {
        result.notImplemented();
        return;
      }
      switch (method) {
        case "startKeepAlive":
        case "updateKeepAlive": {
          try {
            final Intent svc = new Intent(context, UpdateService.class);
            svc.setAction("ai.sellevik.app.update.START");
            // Missing arguments become null extras, which UpdateService ignores, so the values it
            // shows stay as they were.
            svc.putExtra("title", call.<String>argument("title"));
            svc.putExtra("text", call.<String>argument("text"));
            svc.putExtra("channel", call.<String>argument("channel"));
            final Integer progress = call.<Integer>argument("progress");
            // Always present, so a missing progress argument arrives as -1 and the notification
            // turns indeterminate.
            svc.putExtra("progress", progress != null ? progress.intValue() : -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              // O and later start the service through ServiceLauncher; older versions use a plain
              // startService.
              ServiceLauncher.launch(context, svc);
            } else {
              context.startService(svc);
            }
            result.success(true);
          } catch (Exception e) {
            // 保活失败只记录日志并返回 false
            Log.w("VzAppUpdate", "keepAlive failed: " + e.getMessage());
            result.success(false);
          }
          return;
        }
        case "stopKeepAlive": {
          // service 仍在运行时发送 STOP；发送失败则直接 stopService
          if (UpdateService.running) {
            try {
              context.startService(new Intent(context, UpdateService.class)
                  .setAction("ai.sellevik.app.update.STOP"));
            } catch (Exception e) {
              context.stopService(new Intent(context, UpdateService.class));
            }
          }
          // Returns success(null) even when the service was not running and nothing was sent.
          result.success(null);
          return;
        }
        case "selfInfo": {
          final PackageManager pm = context.getPackageManager();
          final int sdk = Build.VERSION.SDK_INT;
          final PackageInfo pi;
          if (sdk >= Build.VERSION_CODES.P) {
            // On P and later, the signing certificates come from GET_SIGNING_CERTIFICATES.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
          } else {
            // 仅 SDK < 28 可达
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
          }
          // getLongVersionCode puts versionCodeMajor in the high 32 bits. Example: versionCode 42
          // with no major gives 42.
          final long versionCode = sdk >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
          // LinkedHashMap keeps the package, versionCode, signers order in the map sent to Dart.
          final Map<String, Object> info = new LinkedHashMap<>();
          info.put("package", pi.packageName);
          info.put("versionCode", versionCode);
          info.put("signers", PackageSigners.signersOf(pi));
          result.success(info);
          return;
        }
        case "inspectApk": {
          String path = call.<String>argument("path");
          if (path == null) {
            // A missing argument is passed on as an empty path rather than null.
            path = "";
          }
          final PackageManager pm = context.getPackageManager();
          final int sdk = Build.VERSION.SDK_INT;
          final PackageInfo pi;
          if (sdk >= Build.VERSION_CODES.P) {
            pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
          } else {
            // 仅 SDK < 28 可达
            pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
          }
          // An archive that cannot be parsed answers success(null) rather than an error.
          if (pi == null) {
            result.success(null);
          } else {
            final long versionCode = sdk >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            final Map<String, Object> info = new LinkedHashMap<>();
            info.put("package", pi.packageName);
            info.put("versionCode", versionCode);
            info.put("signers", PackageSigners.signersOf(pi));
            result.success(info);
          }
          return;
        }
        case "install": {
          String path = call.<String>argument("path");
          if (path == null) {
            path = "";
          }
          // Stored before installing, even when the path is empty, so SessionStatusReceiver can
          // later fall back to intent install for this APK.
          installState.element = path;
          // 先走 PackageInstaller session 安装，失败时改用备用安装路径
          try {
            PackageSigners.installWithSession(context, receiverRegistered, statusReceiver, path);
          } catch (Exception e) {
            Log.w("VzAppUpdate", "session install failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            PackageSigners.installWithIntent(context, activity, resultRelay, path);
          }
          // Answered as soon as the install is started; the final outcome reaches Dart through
          // resultRelay and PackageSigners.reportStatus.
          result.success(null);
          return;
        }
        case "canInstall": {
          // Before O there is no per-app install permission to query, so this reports true.
          final boolean can = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
              || context.getPackageManager().canRequestPackageInstalls();
          result.success(can);
          return;
        }
        case "openInstallSettings": {
          // Opens the per-app unknown-sources screen for this package through the activity; a
          // launch failure returns false rather than an error.
          final Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + context.getPackageName()))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            activity.startActivity(i);
            result.success(true);
          } catch (Exception e) {
            result.success(false);
          }
          return;
        }
        default:
          result.notImplemented();
      }
    } catch (Exception e) {
      // Catches exceptions from every case, such as a failed getPackageInfo, and turns them into
      // "SimpleName: message".
      final String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
      result.error("app_update_failed", msg, null);
    }
  }
}
