/*
 * Builds MainActivity under Robolectric and checks what its engine configuration sets up: each
 * named app channel registered on the Dart executor under the "sellevik/" prefix, and a
 * stopService for ScreenShareService issued only when its static isRunning flag is set. Because
 * that flag is static and outlives one activity, tearDown clears it after every test so later
 * tests start from a not-running state.
 */
package ai.sellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: what configureFlutterEngine sets up when the host creates the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        ScreenShareService.isRunning = false;
    }

    @Test
    public void registersEveryChannelAndThePluginChannels() {
        // setup takes the activity through create, start and resume, after which its engine and
        // channels exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Set<String> channels = activity.getFlutterEngine().getDartExecutor().getPlatformChannels();
        for (String name : Arrays.asList("app_update", "local_recording", "screen_awake", "clipboard",
                "screen_brightness", "meeting_link", "e2e_audio", "test_tone", "meeting_fgs", "screen_share",
                "bg_effect", "network_type")) {
            // The bare name is the assertion message, so a failure says which channel is missing.
            assertTrue(name, channels.contains("sellevik/" + name));
        }
    }

    @Test
    public void stopsAStaleScreenShareServiceOnlyWhenItRuns() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With isRunning false, building the activity stops no service.
        assertNull(shadowOf(app).getNextStoppedService());

        // Set before a second activity is built, so its configuration finds the flag set and stops
        // the service by its component.
        ScreenShareService.isRunning = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ScreenShareService.class.getName(), stopped.getComponent().getClassName());
    }
}
