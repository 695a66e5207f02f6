package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Surface;
import android.view.Window;

import app.channel.FrameCopyListener;
import app.channel.FrameDelayTask;
import app.channel.LocalRecorder;

/**
 * Copies the activity's window into a bitmap that fits the recorder's video size; the copy is drawn
 * onto the encoder's surface by FrameCopyListener, which then schedules the next capture.
 */
public final class FrameCaptureTask implements Runnable {
    public final LocalRecorder recorder;
    public final Activity activity;
    public final Surface surface;
    private Bitmap bitmap;

    public FrameCaptureTask(LocalRecorder recorder, Activity activity, Surface surface) {
        this.recorder = recorder;
        this.activity = activity;
        this.surface = surface;
    }

    @Override
    public final void run() {
        if (!recorder.active.get()) {
            return;
        }
        FrameDelayTask next = new FrameDelayTask(System.nanoTime(), recorder, this);
        try {
            Window window = activity.getWindow();
            View decor = window.getDecorView();
            // The window may have turned since the start: it is scaled to fit the video frame.
            float scale = Math.min(recorder.videoWidth / (float) decor.getWidth(),
                    recorder.videoHeight / (float) decor.getHeight());
            int width = Math.max(2, Math.round(decor.getWidth() * scale) & ~1);
            int height = Math.max(2, Math.round(decor.getHeight() * scale) & ~1);
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            PixelCopy.request(window, bitmap,
                    new FrameCopyListener(recorder, surface, width, height, bitmap, next),
                    recorder.videoHandler);
        } catch (Throwable e) {
            recorder.framesFailed++;
            Log.w("VzLocalRec", "capture frame: " + e);
            next.invoke();
        }
    }
}
