/*
 * Schedules the next frame capture so captures start about 66 ms apart, subtracting the time since
 * startTimeNs from the delay.
 */
package app.channel;

import android.os.Handler;

import app.capture.FrameCaptureTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FrameDelayTask implements Function0<Object> {

    public final long startTimeNs;
    public final LocalRecorder recorder;
    public final FrameCaptureTask callback;


    public FrameDelayTask(long startTimeNs, LocalRecorder recorder, FrameCaptureTask callback) {
        this.startTimeNs = startTimeNs;
        this.recorder = recorder;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        long dt = (System.nanoTime() - this.startTimeNs) / 1_000_000L;
        Handler handler = this.recorder.videoHandler;
        if (handler != null) {
            // With dt 20 the delay is 46 ms; past 65 ms it floors at 1 ms. A null handler ends the
            // chain.
            handler.postDelayed(this.callback, Math.max(1L, 66 - dt));
        }
        return Unit.INSTANCE;
    }
}
