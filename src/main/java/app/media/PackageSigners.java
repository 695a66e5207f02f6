package app.media;

import ai.sellevik.app.MainActivity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import app.bridge.DispatchTask;
import app.channel.SessionStatusReceiver;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * Signer digests of packages and the two ways an update APK is installed: a PackageInstaller
 * session, or the system install screen. Outcomes reach Dart as installStatus {status, detail}.
 */
public final class PackageSigners {
    /** Broadcast the installer sends a session's status to. */
    public static final String ACTION_INSTALL_STATUS = "ai.sellevik.app.INSTALL_STATUS";

    private PackageSigners() {
    }

    /**
     * SHA-256 digests (lowercase hex) of the package's signing certificates: all current signers,
     * or with one signer its certificate history. Empty when the info carries no signatures.
     */
    @SuppressWarnings("deprecation")
    public static List<String> signersOf(PackageInfo info) {
        Signature[] signatures = info.signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            SigningInfo signing = info.signingInfo;
            signatures = signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
        }
        List<String> digests = new ArrayList<>();
        if (signatures == null) {
            return digests;
        }
        try {
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                digests.add(hex.toString());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return digests;
    }

    /**
     * Writes the APK at path into a new installer session and commits it. The session's status
     * arrives as a broadcast at receiver, which is registered once (receiverRegistered records it).
     * A failure abandons the session and throws, so the caller can fall back to the intent install.
     */
    public static void installWithSession(Context context, Ref.BooleanRef receiverRegistered,
                                          SessionStatusReceiver receiver, String path) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        File apk = new File(path);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            if (!receiverRegistered.element) {
                IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                receiverRegistered.element = true;
            }
            // Mutable, so the installer can add the status extras.
            Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * Opens the system install screen for the APK at path and reports pendingUser; the screen
     * reports nothing back. A failure to open it is reported as failed.
     */
    public static void installWithIntent(Context context, MainActivity activity, MethodChannel relay, String path) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uriFor(context, new File(path)), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
            reportStatus(activity, relay, "pendingUser", null);
        } catch (Exception e) {
            reportStatus(activity, relay, "failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Sends installStatus {status, detail} to Dart on the UI thread. */
    public static void reportStatus(MainActivity activity, MethodChannel relay, String status, String detail) {
        activity.runOnUiThread(new DispatchTask(relay, status, detail, 12));
    }
}
