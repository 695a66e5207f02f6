/*
 * Finishes one frame of a PixelCopy capture. On success while recording is active, it draws the
 * copied bitmap centered on black onto the surface and counts the frame as drawn; otherwise it
 * counts a failure. In every case it calls onDone so the next capture is scheduled.
 */
package app.channel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;

public final class FrameCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final LocalRecorder recorder;
    public final Surface surface;
    public final int width;
    public final int height;
    public final Bitmap bitmap;
    public final FrameDelayTask onDone;

    public FrameCopyListener(LocalRecorder recorder, Surface surface, int width, int height, Bitmap bitmap, FrameDelayTask onDone) {
        this.recorder = recorder;
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
        this.onDone = onDone;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        try {
            // Only a successful copy is drawn while recording is active. Anything else
            // counts as a failed frame.
            if (copyResult == PixelCopy.SUCCESS && recorder.active.get()) {
                Canvas canvas = surface.lockHardwareCanvas();
                try {
                    canvas.drawColor(Color.BLACK);
                    // Centers the bitmap: with videoWidth 1280 and width 720, left is 280 and the
                    // rect spans 280 to 1000; odd differences round down.
                    int left = (recorder.videoWidth - width) / 2;
                    int top = (recorder.videoHeight - height) / 2;
                    canvas.drawBitmap(bitmap, null,
                            new Rect(left, top, left + width, top + height), recorder.paint);
                } finally {
                    // Posting in finally releases the canvas even if drawing throws.
                    surface.unlockCanvasAndPost(canvas);
                }
                recorder.framesDrawn++;
            } else {
                recorder.framesFailed++;
            }
        } catch (Throwable e) {
            recorder.framesFailed++;
            Log.w("VzLocalRec", "draw frame: " + e);
        }
        // Outside the try so the capture chain continues after failures too.
        onDone.invoke();
    }
}
