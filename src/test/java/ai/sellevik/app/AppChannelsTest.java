/*
 * Robolectric tests of six app channels, driven from the Dart side. Each test builds a DartSide
 * from a launch intent, calls channel methods, and checks the window, the clipboard, the tone
 * generators or the signals sent back to Dart.
 */
package ai.sellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** meeting_link, screen_awake, screen_brightness, clipboard, e2e_audio and test_tone. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void meetingLinkIsTakenOnceAndLaterLinksAreSignalled() {
        // The launch link is held until Dart takes it: takeLink hands it over once and then
        // answers null.
        DartSide dart = new DartSide(view("sellevik://join/abc"));
        List<MethodCall> signals = dart.listen("meeting_link");
        assertEquals("sellevik://join/abc", dart.call("meeting_link", "takeLink", null));
        assertNull(dart.call("meeting_link", "takeLink", null));

        // Neither an ftp link nor a link relaunched from history may produce a signal.
        dart.controller.newIntent(view("ftp://host/file"));
        dart.controller.newIntent(view("https://other/x").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertTrue(signals.isEmpty());
        // The scheme check ignores case: an upper-case HTTPS link is accepted, signalled as
        // linkAvailable and kept for takeLink.
        dart.controller.newIntent(view("HTTPS://meet.example/room"));
        assertEquals("linkAvailable", signals.get(0).method);
        assertEquals("HTTPS://meet.example/room", dart.call("meeting_link", "takeLink", null));
    }

    @Test
    public void keepOnAndMaxBrightnessApplyToTheWindowAndUndo() {
        DartSide dart = new DartSide(new Intent());
        dart.call("screen_awake", "setKeepOn", true);
        dart.call("screen_brightness", "setMax", true);
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1f, dart.activity.getWindow().getAttributes().screenBrightness, 0f);

        // A non-boolean argument turns keep-on off, the same as false.
        dart.call("screen_awake", "setKeepOn", "yes");
        dart.call("screen_brightness", "setMax", false);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // -1 is the window's value for no brightness override, so the screen goes back to the
        // system brightness.
        assertEquals(-1f, dart.activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void clipboardTextIsMarkedSensitiveAndNeedsText() {
        DartSide dart = new DartSide(new Intent());
        // A successful set answers null.
        assertNull(dart.call("clipboard", "setSensitive", Map.of("text", "pin 4321")));
        ClipData clip = ((ClipboardManager) dart.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("pin 4321", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // Without a text entry the call fails with code bad-args, as the expected string shows.
        assertEquals("error:bad-args:text", dart.call("clipboard", "setSensitive", Map.of()));
    }

    @Test
    public void tonesAreClampedAndTheTestToneStopsItself() {
        DartSide dart = new DartSide(new Intent());
        // The shadow's record of played tones is shared, so it is cleared before this test counts.
        ShadowToneGenerator.reset();
        assertEquals(true, dart.call("e2e_audio", "playTone", Map.of("ms", 50)));
        assertEquals(true, dart.call("e2e_audio", "playTone", Map.of("ms", 20000, "tone", 3)));
        assertEquals(true, dart.call("test_tone", "playTestTone", Map.of("ms", 10)));
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Durations are clamped: 50 ms is raised to 200, 20000 ms is cut to 15000, and the test
        // tone's 10 ms is raised to 300; the requested tone type 3 is kept.
        assertEquals(Duration.ofMillis(200), tones.get(0).duration());
        assertEquals(Duration.ofMillis(15000), tones.get(1).duration());
        assertEquals(3, tones.get(1).type());
        assertEquals(Duration.ofMillis(300), tones.get(2).duration());

        assertTrue(dart.activity.toneGenerator != null);
        // Half a second of main-looper time runs the test tone's delayed release, after which its
        // generator is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(dart.activity.toneGenerator);
        // stopTone answers true and leaves no active generator.
        assertEquals(true, dart.call("e2e_audio", "stopTone", null));
        assertNull(dart.activity.activeToneGenerator);
    }
}
