package ai.sellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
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
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Map<?, ?> info = (Map<?, ?>) dart.call("app_update", "selfInfo", null);
        assertEquals("ai.sellevik.app", info.get("package"));
        assertEquals(1L, info.get("versionCode"));
        // SHA-256 of the bytes 01 02 03.
        assertEquals(List.of("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"), info.get("signers"));
        assertNull(dart.call("app_update", "inspectApk", Map.of("path", "/no/such.apk")));
    }

    @Test
    public void installOutcomesReachDartAsInstallStatus() throws Exception {
        List<MethodCall> toDart = dart.listen("app_update");
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        assertNull(dart.call("app_update", "install", Map.of("path", apk.getPath())));
        assertNull(dart.call("app_update", "install", Map.of("path", apk.getPath())));
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PackageSigners.ACTION_INSTALL_STATUS)).size());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installStatus", toDart.get(0).method);
        assertEquals("success", toDart.get(0).<String>argument("status"));

        // An unreadable APK cannot go through a session: the system install screen takes over.
        assertNull(dart.call("app_update", "install", Map.of("path", "/no/such.apk")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("pendingUser", toDart.get(1).<String>argument("status"));

        assertEquals(false, dart.call("app_update", "canInstall", null));
        assertEquals(true, dart.call("app_update", "openInstallSettings", null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }
}
