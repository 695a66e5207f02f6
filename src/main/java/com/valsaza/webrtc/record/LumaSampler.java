package com.valsaza.webrtc.record;

import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Grabs the FIRST frame of a video track, scaled to a tiny thumbnail, and
 * averages the Y (luma) plane into one number, delivered to the callback
 * on the main thread. Then removes itself: one frame, once.
 * Only the average is reported; -1 when the frame could not be read.
 */
public class LumaSampler implements VideoSink {
    private static final int COLS = 32;
    private final VideoTrack track;
    private final MethodChannel.Result callback;
    /**
     * Frames can arrive before removeSink runs on the main thread; this flag makes them no-ops.
     */
    private boolean fired = false;

    public LumaSampler(VideoTrack track, MethodChannel.Result callback) {
        this.track = track;
        this.callback = callback;
        track.addSink(this);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (fired) return;
        fired = true;
        VideoFrame.Buffer src = frame.getBuffer();
        double luma = -1;
        VideoFrame.Buffer scaled = null;
        VideoFrame.I420Buffer i420 = null;
        try {
            int sw = src.getWidth(), sh = src.getHeight();
            if (sw > 0 && sh > 0) {
                int dw = Math.min(COLS, sw);
                // Keeps the aspect ratio, with at least 2 rows and at most the source height.
                // 1280x720 gives 32 x round(32*720/1280) = 32x18.
                int dh = Math.max(2, Math.min(sh, Math.round((float) dw * sh / sw)));
                scaled = src.cropAndScale(0, 0, sw, sh, dw, dh);
                i420 = scaled.toI420();
                ByteBuffer y = i420.getDataY();
                // Rows can be longer than the width, so each row is indexed by the stride.
                int stride = i420.getStrideY();
                long sum = 0;
                int n = 0;
                for (int r = 0; r < i420.getHeight(); r++) {
                    for (int c = 0; c < i420.getWidth(); c++) {
                        sum += (y.get(r * stride + c) & 0xFF);
                        n++;
                    }
                }
                if (n > 0) {
                    // limited-range Y 16..235 → full-range 0..255
                    double full = ((double) sum / n - 16.0) * 255.0 / 219.0;
                    luma = Math.max(0, Math.min(255, full));
                }
            }
        } catch (Throwable ignored) {
            // any conversion failure → -1 (caller treats as unreadable)
        } finally {
            // Both buffers are released even when conversion threw, because scaled and its I420
            // form are separate buffers.
            if (i420 != null) i420.release();
            if (scaled != null) scaled.release();
        }
        final double result = luma;
        // Removal and the callback both happen on the main thread; result stays -1 if the frame
        // could not be read.
        new Handler(Looper.getMainLooper()).post(() -> {
            track.removeSink(this);
            callback.success(result);
        });
    }
}
