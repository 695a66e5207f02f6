/*
 * Hosts the Flutter engine and connects native code to Dart through named method channels, most of
 * them handled by one PlatformCallRouter given a different index per channel.
 * configureFlutterEngine builds the channels and publishes this activity and its screen-capture
 * callback in static hooks. onDestroy takes those hooks back only while they still point at this
 * instance. Deep links reach initialLink through extractDeepLink, from the launch intent and from
 * later intents, and each later one is announced on the meeting-link channel.
 */
package ai.sellevik.app;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.channel.LocalRecorder;
import app.channel.NetLog;
import app.channel.NetworkDetectorFactory;
import app.channel.PlatformCallRouter;
import app.channel.RecordingSession;
import app.channel.RecordingWorker;
import app.channel.SessionStatusReceiver;
import app.channel.UpdateMethodHandler;
import app.common.ScreenCaptureStopCallback;
import app.handlers.LocalRecordingCallHandler;
import app.media.PluginRegistrant;

import com.valsaza.webrtc.GetUserMediaImpl;
import com.valsaza.webrtc.ScreenCaptureRegistry;
import com.valsaza.webrtc.audio.ScreenAudioCapture;

import java.util.Locale;
import java.util.Objects;

import org.webrtc.NetworkMonitor;

import kotlin.jvm.internal.Ref;

public final class MainActivity extends FlutterFragmentActivity {
    public static final int NO_FLAGS = 0;
    /**
     * Released and cleared in onDestroy; it is separate from toneGenerator, which only
     * stopTestTone tears down.
     */
    public ToneGenerator activeToneGenerator;
    public MethodChannel linkChannel;
    public ScreenCaptureStopCallback screenCaptureStopCallback;
    public ToneGenerator toneGenerator;
    /**
     * Holds the latest accepted deep link: set on a fresh launch in onCreate and overwritten by
     * each accepted link in onNewIntent.
     */
    public String initialLink = null;

    /**
     * Answers a start request at most once, since a MethodChannel result takes a single reply. The
     * first call sets done and drops every pending callback and message on handler (a null token
     * matches all). It then replies success(true) when error is null, or an fgs_start_failed error
     * otherwise. Later calls return at once.
     */
    public static final void completeStart(Ref.BooleanRef done, Handler handler, MethodChannel.Result result, String error) {
        if (done.element) {
            return;
        }
        done.element = true;
        handler.removeCallbacksAndMessages(null);
        if (error == null) {
            result.success(Boolean.TRUE);
        } else {
            result.error("fgs_start_failed", error, null);
        }
    }

    /**
     * Copies each meeting argument only when Dart sent it, so a missing key adds no extra and
     * MeetingService keeps its stored value. An argument of another type than its cast throws
     * ClassCastException.
     */
    public static final void applyMeetingExtras(Intent intent, MethodCall methodCall, String action) {
        intent.setAction(action);
        String title = (String) methodCall.argument("title");
        if (title != null) {
            intent.putExtra("title", title);
        }
        String text = (String) methodCall.argument("text");
        if (text != null) {
            intent.putExtra("text", text);
        }
        String channel = (String) methodCall.argument("channel");
        if (channel != null) {
            intent.putExtra("channel", channel);
        }
        Boolean camera = (Boolean) methodCall.argument("camera");
        if (camera != null) {
            intent.putExtra("camera", camera.booleanValue());
        }
        Boolean viewer = (Boolean) methodCall.argument("viewer");
        if (viewer != null) {
            intent.putExtra("viewer", viewer.booleanValue());
        }
    }

    /**
     * Returns the full URI only for a VIEW intent whose scheme is "sellevik" or "https". Everything
     * else gives null.
     */
    public static String extractDeepLink(Intent intent) {
        // A relaunch from recents must not replay an old link.
        if (intent == null || !Objects.equals(intent.getAction(), Intent.ACTION_VIEW) || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return null;
        }
        Uri data = intent.getData();
        String scheme = data != null ? data.getScheme() : null;
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (Objects.equals(lowerScheme, "sellevik") || Objects.equals(lowerScheme, "https")) {
            return data.toString();
        }
        return null;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Prefers the fragment field and falls back to a lookup by tag; plugins are registered
        // only when no fragment is found or it reports no injected engine.
        FlutterFragment fragment = this.flutterFragment;
        if (fragment == null) {
            fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        if (fragment == null || !fragment.isFlutterEngineInjected()) {
            PluginRegistrant.register(flutterEngine);
        }
        // Any Throwable from installing the detector factory is only logged, so the channel setup
        // below still runs.
        try {
            NetworkMonitor.getInstance().setNetworkChangeDetectorFactory(new NetworkDetectorFactory());
            NetLog.log("install");
        } catch (Throwable e) {
            Log.d("VzNetFixup", "install failed: " + e);
        }
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Context applicationContext = getApplicationContext();
        MethodChannel updateChannel = new MethodChannel(binaryMessenger, "sellevik/app_update");
        // Both holders are shared by the update handler and the session receiver, so they read and
        // write the same flag and install state.
        Ref.BooleanRef receiverRegistered = new Ref.BooleanRef();
        Ref.ObjectRef<String> installState = new Ref.ObjectRef<>();
        updateChannel.setMethodCallHandler(new UpdateMethodHandler(applicationContext, this, installState, receiverRegistered, new SessionStatusReceiver(this, installState, updateChannel, applicationContext), updateChannel));
        RecordingSession.activity = this;
        MethodChannel recordingChannel = new MethodChannel(binaryMessenger, "sellevik/local_recording");
        recordingChannel.setMethodCallHandler(new LocalRecordingCallHandler(12, this, recordingChannel));
        // A service flagged as running while the registry counts no live capture is treated as
        // stale: its audio capture is released and the service is stopped.
        if (ScreenShareService.isRunning && ScreenCaptureRegistry.liveCount() <= 0) {
            Log.w("VzScreenShareSvc", "stale screen share service found on startup, stopping it");
            ScreenAudioCapture.instance.releaseAll();
            applicationContext.stopService(new Intent(applicationContext, ScreenShareService.class));
        }
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/screen_awake").setMethodCallHandler(new PlatformCallRouter(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/clipboard").setMethodCallHandler(new PlatformCallRouter(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/screen_brightness").setMethodCallHandler(new PlatformCallRouter(this, 2));
        MethodChannel meetingLinkChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/meeting_link");
        // Kept so onNewIntent can signal new links; assigned before the handler is attached.
        this.linkChannel = meetingLinkChannel;
        meetingLinkChannel.setMethodCallHandler(new PlatformCallRouter(this, 3));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/e2e_audio").setMethodCallHandler(new PlatformCallRouter(this, 4));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/test_tone").setMethodCallHandler(new PlatformCallRouter(this, 5));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/meeting_fgs").setMethodCallHandler(new PlatformCallRouter(this, 6));
        MethodChannel screenShareChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "sellevik/screen_share");
        // Stored so onDestroy can clear the static hook only if it still holds this activity's
        // callback.
        this.screenCaptureStopCallback = new ScreenCaptureStopCallback(26, screenShareChannel);
        GetUserMediaImpl.onScreenCaptureStoppedBySystem = this.screenCaptureStopCallback;
        screenShareChannel.setMethodCallHandler(new PlatformCallRouter(this, 7));
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        // Only a fresh launch reads the launch intent; when a saved-state bundle shows the
        // activity is being recreated, initialLink stays null.
        if (bundle == null) {
            this.initialLink = extractDeepLink(getIntent());
        }
        super.onCreate(bundle);
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        // Recording is detached only while this instance still owns the hook, so a newer activity
        // is left alone. The static recorder is cleared before the worker thread starts, and the
        // worker runs off the thread calling onDestroy.
        if (RecordingSession.activity == this) {
            RecordingSession.activity = null;
            LocalRecorder recorder = RecordingSession.recorder;
            if (recorder != null) {
                RecordingSession.recorder = null;
                new Thread(new RecordingWorker(recorder, 2), "vz-rec-detach").start();
            }
        }
        if (GetUserMediaImpl.onScreenCaptureStoppedBySystem == this.screenCaptureStopCallback) {
            GetUserMediaImpl.onScreenCaptureStoppedBySystem = null;
        }
        this.screenCaptureStopCallback = null;
        ToneGenerator toneGenerator = this.activeToneGenerator;
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        this.activeToneGenerator = null;
        stopTestTone();
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Dart gets a bare linkAvailable signal with no arguments and no reply handler; the link
        // itself stays in initialLink, and it is stored even if the channel is not built yet.
        String deepLink = extractDeepLink(intent);
        if (deepLink != null) {
            this.initialLink = deepLink;
            MethodChannel methodChannel = this.linkChannel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("linkAvailable", null, null);
            }
        }
    }

    public final void stopTestTone() {
        ToneGenerator toneGenerator = this.toneGenerator;
        if (toneGenerator == null) {
            return;
        }
        // Clearing the field first makes a repeated call return early; a stopTone failure is
        // ignored and release still runs.
        this.toneGenerator = null;
        try {
            toneGenerator.stopTone();
        } catch (Exception ignored) {
            // the tone may already have stopped
        }
        toneGenerator.release();
    }
}
