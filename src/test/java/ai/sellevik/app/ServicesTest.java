/*
 * Drives the app's foreground-service channels from a simulated Dart side and checks both the
 * reply Dart gets and the state Robolectric records for the service. Each test calls a channel
 * through DartSide, then takes the Intent the app queued with startService and builds the service
 * from it by hand, because a channel call alone never runs onCreate or onStartCommand under
 * Robolectric. Notifications are read from the service shadow's last foreground notification, and
 * their channel's visible name is looked up in NotificationManager. Static flags on the services
 * carry state between the channel handlers and the services, so tests set or check them directly.
 */
package ai.sellevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.valsaza.webrtc.OrientationAwareScreenCapturer;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** meeting_fgs, screen_share (service, system stop, screen audio, capture cap) and app_update keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The same application the activity in DartSide runs in, so its shadow records the services
     * and activities that the channel handlers start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity, engine
     * and set of channel handlers.
     */
    private final DartSide dart = new DartSide(new Intent());

    private Notification shown(android.app.Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * The notification carries only a channel id; the name Dart passed lives on the
     * NotificationChannel the app created, so it is fetched from NotificationManager.
     */
    private String channelName(Notification n) {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName().toString();
    }

    @Test
    public void meetingServiceShowsGivenTextsAndReportsStatus() {
        // Only RECORD_AUDIO is granted and CAMERA is not, so the camera type Dart asks for below
        // has to be dropped from the service types.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, dart.call("meeting_fgs", "start",
                Map.of("title", "Standup", "text", "3 people", "channel", "Calls", "camera", true)));
        // The start call only queued this Intent; building and starting the service from it runs
        // the code that shows the notification.
        Intent start = shadowOf(app).getNextStartedService();
        MeetingService service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1).get();
        Notification n = shown(service);
        assertEquals("Standup", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 people", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Calls", channelName(n));
        // Camera was asked for but is not granted: microphone only.
        assertEquals(128, service.foregroundServiceTypes(true));
        // status answers a map of running and the last error; comparing its toString checks both
        // keys in one assertion.
        assertEquals("{running=true, error=null}", dart.call("meeting_fgs", "status", null).toString());

        // A second instance built from the same Intent, with serviceRunning cleared first so this
        // start begins from a not-running state.
        ServiceController<MeetingService> failing = Robolectric.buildService(MeetingService.class, start).create();
        MeetingService.serviceRunning = false;
        // startForeground now throws, and the service is expected to report the exception as
        // "SimpleClassName: message" with running false and then stop itself.
        shadowOf(failing.get()).setThrowInStartForeground(new IllegalStateException("denied"));
        failing.startCommand(0, 2);
        assertEquals("{running=false, error=IllegalStateException: denied}", dart.call("meeting_fgs", "status", null).toString());
        assertTrue(shadowOf(failing.get()).isStoppedBySelf());
    }

    @Test
    public void screenShareStartIsAnsweredByTheServiceOrTheTimeout() {
        // callLater hands back the reply holder before anything answers, so the test can watch
        // "none" turn into the service's answer only once the delay has passed.
        AtomicReference<Object> reply = dart.callLater("screen_share", "startService", Map.of("testDelayMs", 10000));
        Intent start = shadowOf(app).getNextStartedService();
        // The 10000 ms that Dart asked for reaches the service as 3000 ms in test_delay_ms.
        assertEquals(3000L, start.getLongExtra("test_delay_ms", 0));
        ServiceController<ScreenShareService> service = Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
        // The service is created and started but holds its answer back for the delay, so Dart
        // still has nothing.
        assertEquals("none", reply.get());
        // Moving the main looper on by the full 3000 ms releases the service's answer of true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(true, reply.get());
        assertEquals("Sharing your screen", shown(service.get()).extras.getString(Notification.EXTRA_TITLE));
        // 5 s after onCreate no capture is live, so the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // destroy runs onDestroy, which must clear the static isRunning flag that other code
        // reads.
        service.destroy();
        assertFalse(ScreenShareService.isRunning);

        // Without testDelayMs no extra is put on the Intent, and as no service is built from it,
        // nothing answers; after 4 s the channel's own timeout replies with the fgs_start_failed
        // error.
        reply = dart.callLater("screen_share", "startService", null);
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("test_delay_ms"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("error:fgs_start_failed:foreground service did not start in time", reply.get());
    }

    @Test
    public void systemEndOfACaptureIsToldToDart() {
        // Records, in order, every call the app makes towards Dart on screen_share.
        List<MethodCall> toDart = dart.listen("screen_share");
        // Calling onStop on a capturer built directly is how the system's end of a capture is
        // played here; the capturer has to reach Dart on its own.
        new OrientationAwareScreenCapturer(app, new Intent()).onStop();
        assertEquals("screenCaptureStoppedBySystem", toDart.get(0).method);
    }

    @Test
    public void screenAudioStateAndCaptureCap() {
        // Asking for screen audio with no capture running gives "waiting"; the silence query then
        // reports 0 silent ms and no music, and a map without "on" turns it off.
        assertEquals("waiting", dart.call("screen_share", "screenAudioSet", Map.of("on", true)));
        assertEquals(Map.of("silentMs", 0L, "musicActive", false), dart.call("screen_share", "screenAudioSilence", null));
        assertEquals("off", dart.call("screen_share", "screenAudioSet", Map.of()));

        // With a 1280 px cap the longer side is scaled to 1280 and the aspect kept: 1920x1080
        // gives 1280x720 and 1080x1920 gives 720x1280, so the cap follows whichever side is
        // longer.
        assertEquals(true, dart.call("screen_share", "screenCaptureCap", Map.of("px", 1280)));
        assertArrayEquals(new int[] {1280, 720}, OrientationAwareScreenCapturer.captureSize(1920, 1080));
        assertArrayEquals(new int[] {720, 1280}, OrientationAwareScreenCapturer.captureSize(1080, 1920));
        // Calling again without px lifts the cap, so sizes pass through unchanged.
        dart.call("screen_share", "screenCaptureCap", Map.of());
        assertArrayEquals(new int[] {1920, 1080}, OrientationAwareScreenCapturer.captureSize(1920, 1080));
    }

    @Test
    public void updateKeepAliveShowsProgressAndStops() {
        // The 40 sent as progress has to reach the notification as EXTRA_PROGRESS.
        assertEquals(true, dart.call("app_update", "startKeepAlive",
                Map.of("title", "Updating", "text", "12 MB", "channel", "Updates", "progress", 40)));
        UpdateService service = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shown(service);
        assertEquals("Updating", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12 MB", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Updates", channelName(n));
        assertTrue(UpdateService.running);

        // stopKeepAlive answers null and, like the start, only queues an Intent; the service must
        // be run with that Intent before running drops to false.
        assertNull(dart.call("app_update", "stopKeepAlive", null));
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        assertFalse(UpdateService.running);
    }
}
