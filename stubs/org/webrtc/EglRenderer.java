// Stand-in for WebRTC's EglRenderer: only its listener lists and the render-thread steps that
// drop a listener and wake the thread waiting on the latch.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Renders frames; listeners get rendered frames as bitmaps or a notice per rendered frame. */
public class EglRenderer {
    /** Gets a rendered frame as a bitmap. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    /** Told after each rendered frame. */
    public interface RenderListener {
        void onFrameRendered();
    }

    public final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
    public final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();

    /** Render-thread step of removing a frame listener: drops it, then releases the waiter. */
    public static void removeFrameListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
        renderer.frameListeners.remove(listener);
        latch.countDown();
    }

    /** Render-thread step of removing a render listener: drops it, then releases the waiter. */
    public static void removeRenderListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
        renderer.renderListeners.remove(listener);
        latch.countDown();
    }
}
