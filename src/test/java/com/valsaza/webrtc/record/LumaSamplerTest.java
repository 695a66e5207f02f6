/*
 * Feeds two frames to a LumaSampler attached to a VideoTrack and checks that only one answer
 * reaches its Result. That answer is the mean luma converted from limited to full range, delivered
 * once the main looper runs.
 */
package com.valsaza.webrtc.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class LumaSamplerTest {
    @Test
    public void reportsTheFullRangeLumaOfTheFirstFrameOnly() {
        List<Object> answers = new ArrayList<>();
        VideoTrack track = new VideoTrack();
        new LumaSampler(track, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {}

            @Override
            public void notImplemented() {}
        });
        // 1280x720: left half black (16), right half white (235) in limited range.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(1280, 720);
        for (int i = 0; i < 1280 * 720; i++) {
            buffer.getDataY().put(i, (byte) (i % 1280 < 640 ? 16 : 235));
        }
        track.onFrame(new VideoFrame(buffer, 0, 0));
        // A second frame after the first must not produce a second answer.
        track.onFrame(new VideoFrame(JavaI420Buffer.allocate(2, 2), 0, 1));
        // The answer is posted to the main looper, so nothing arrives until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals(127.5, (Double) answers.get(0), 0.01);
    }
}
