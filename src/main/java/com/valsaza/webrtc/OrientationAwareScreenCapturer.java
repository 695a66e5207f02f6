package com.valsaza.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.valsaza.webrtc.audio.ScreenAudioCapture;

/**
 * Mirrors the screen into a surface through a MediaProjection. The capture keeps the screen's
 * aspect in either orientation, with its longer side at most the app's cap. The capturer is also
 * the projection's callback: {@link #onStop} comes only when the system ends the projection.
 */
public class OrientationAwareScreenCapturer extends MediaProjection.Callback {
    /** Largest capture side in pixels; 0 means the screen's own size. */
    private static volatile int captureMaxLongSide = 0;

    private final Context context;
    private final Intent permissionData;
    private MediaProjection projection;
    private VirtualDisplay display;

    public OrientationAwareScreenCapturer(Context context, Intent permissionData) {
        this.context = context.getApplicationContext();
        this.permissionData = permissionData;
    }

    /** Caps the longer capture side for captures started from now on; 0 or less lifts the cap. */
    public static void setCaptureMaxLongSide(int px) {
        captureMaxLongSide = Math.max(0, px);
    }

    /**
     * The size a width x height screen is captured at: unchanged within the cap, else scaled so
     * its longer side is the cap, with even sides for the video encoder.
     */
    public static int[] captureSize(int width, int height) {
        int cap = captureMaxLongSide;
        int longSide = Math.max(width, height);
        if (cap <= 0 || longSide <= cap) {
            return new int[] {width, height};
        }
        float scale = (float) cap / longSide;
        return new int[] {Math.max(2, Math.round(width * scale / 2f) * 2), Math.max(2, Math.round(height * scale / 2f) * 2)};
    }

    /** Starts mirroring a width x height screen into surface and hands the projection to screen audio. */
    public synchronized void startCapture(Surface surface, int width, int height) {
        MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
        projection = manager.getMediaProjection(Activity.RESULT_OK, permissionData);
        projection.registerCallback(this, new Handler(Looper.getMainLooper()));
        int[] size = captureSize(width, height);
        display = projection.createVirtualDisplay("VzScreenCapture", size[0], size[1],
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        ScreenCaptureRegistry.add(this);
        ScreenAudioCapture.instance.attachProjection(projection, context);
    }

    /** Ends the capture from the app's side. */
    public synchronized void stopCapture() {
        MediaProjection ended = release();
        if (ended != null) {
            // Unregistered first, so this stop is not reported as the system's.
            ended.unregisterCallback(this);
            ended.stop();
        }
    }

    /** The system ended the projection: the capture is released and the app is told. */
    @Override
    public void onStop() {
        synchronized (this) {
            release();
        }
        Runnable listener = GetUserMediaImpl.onScreenCaptureStoppedBySystem;
        if (listener != null) {
            listener.run();
        }
    }

    private MediaProjection release() {
        MediaProjection ended = projection;
        projection = null;
        if (display != null) {
            display.release();
            display = null;
        }
        ScreenCaptureRegistry.remove(this);
        if (ended != null) {
            ScreenAudioCapture.instance.detachProjection(ended);
        }
        return ended;
    }
}
