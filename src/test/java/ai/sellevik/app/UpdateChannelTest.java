/*
 * Exercises the app_update channel from a simulated Dart side: the package's own identity, APK
 * inspection, the install flow and the unknown-sources calls. Install outcomes come back as
 * installStatus calls on the same channel, which the test records with DartSide.listen and reads
 * through lastStatus. installerReports plays the package installer by broadcasting the status
 * action the app listens for and then draining the main looper so the receiver runs before
 * anything is checked.
 */
package ai.sellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;

import app.media.PackageSigners;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** app_update: selfInfo, inspectApk, install, canInstall and openInstallSettings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DartSide dart = new DartSide(new Intent());

    @Test
    public void selfInfoGivesPackageVersionAndSignerDigests() {
        // Robolectric's package info can be edited in place; giving it exactly one signature makes
        // signers a one-element list of digests.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Map<?, ?> info = (Map<?, ?>) dart.call("app_update", "selfInfo", null);
        assertEquals("ai.sellevik.app", info.get("package"));
        assertEquals(1L, info.get("versionCode"));
        // SHA-256 of the bytes 01 02 03.
        assertEquals(List.of("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"), info.get("signers"));
        // A path that does not exist makes inspectApk answer null rather than an error.
        assertNull(dart.call("app_update", "inspectApk", Map.of("path", "/no/such.apk")));
    }

    private static String lastStatus(List<MethodCall> toDart) {
        // Only the most recent call is checked, so earlier statuses may be anything; an empty list
        // throws here.
        MethodCall last = toDart.get(toDart.size() - 1);
        assertEquals("installStatus", last.method);
        // Status and detail are joined with ":", so a missing detail reads as "null", e.g.
        // "success:null".
        return last.<String>argument("status") + ":" + last.<String>argument("detail");
    }

    private void installerReports(int status, String message) {
        // setPackage keeps delivery to the app's own receivers, as the installer's status Intent
        // would be.
        app.sendBroadcast(new Intent(PackageSigners.ACTION_INSTALL_STATUS).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        // Receivers run on the main looper, so it is drained before the caller reads the status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installOutcomesReachDartAsInstallStatus() throws Exception {
        List<MethodCall> toDart = dart.listen("app_update");
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        assertNull(dart.call("app_update", "install", Map.of("path", apk.getPath())));
        // A second install of the same file still leaves exactly one receiver for the status
        // action, so repeated installs do not stack receivers.
        assertNull(dart.call("app_update", "install", Map.of("path", apk.getPath())));
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PackageSigners.ACTION_INSTALL_STATUS)).size());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's installer reports a commit without a status: that falls back to the install screen.
        assertEquals("pendingUser:null", lastStatus(toDart));
        // The pendingUser status goes with an ACTION_VIEW activity being started for the install
        // screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // The phone turns while the install waits: the activity and its engine stay, so the live
        // Dart side still gets the outcome.
        Configuration turned = new Configuration(dart.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        dart.controller.configurationChange(turned);
        assertSame(dart.activity, dart.controller.get());
        installerReports(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("success:null", lastStatus(toDart));
        // An aborted install is reported as cancelled, with the installer's message passed on as
        // the detail.
        installerReports(PackageInstaller.STATUS_FAILURE_ABORTED, "declined");
        assertEquals("cancelled:declined", lastStatus(toDart));

        // Here canInstall answers false, and openInstallSettings answers true after starting the
        // manage-unknown-sources screen.
        assertEquals(false, dart.call("app_update", "canInstall", null));
        assertEquals(true, dart.call("app_update", "openInstallSettings", null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }
}
