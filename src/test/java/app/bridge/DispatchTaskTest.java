/*
 * Tests DispatchTask, which is built through several constructors for unrelated jobs and run
 * synchronously through run(): applying a Config to a CaptureController and completing a
 * Completer, releasing an AudioTrack on AudioOutput's shared release executor and telling a
 * listener, and filling a MediaQueueTracker from a queue of periods. A last test checks that
 * AnyThreadResult moves an error reported on a worker thread onto the main looper. AudioOutput's
 * static release executor and pending count are set directly so the release path starts from known
 * values.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import audio.AudioOutput;
import capture.CaptureController;
import com.google.common.collect.ImmutableList;
import common.MediaQueueTracker;
import concurrent.Completer;
import config.Config;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import playback.TimelinePeriod;
import playercore.PlayerHolder;
import playercore.PlayerImpl;
import source.PeriodId;
import com.valsaza.webrtc.utils.AnyThreadResult;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    @Test
    public void configIsAppliedAndARuntimeFailureGoesToTheCompleter() throws Exception {
        CaptureController controller = new CaptureController();
        Completer ok = new Completer();
        // A one-entry config ends up in the controller target's options, and the completer
        // finishes with null.
        new DispatchTask(controller, new Config(Collections.singletonMap("zoom", 2)), ok).run();
        assertNull(ok.future.get());
        assertEquals(2, controller.target.options.get("zoom"));

        Completer failed = new Completer();
        // A Config made from null makes the task hit a NullPointerException; run() itself must not
        // throw, and the exception must fail the completer instead.
        new DispatchTask(controller, new Config(null), failed).run();
        // The return inside the catch skips the AssertionError, which is reached only if get()
        // returned normally.
        try {
            failed.future.get();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
            return;
        }
        throw new AssertionError("completer was not failed");
    }

    @Test
    public void lastPendingReleaseShutsTheExecutorDownAndListenersHearOfEachRelease() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AudioOutput.releaseExecutor = executor;
        // Two releases are pending; each run lowers the count, and only the one that brings it to
        // zero shuts the executor down and clears AudioOutput.releaseExecutor.
        AudioOutput.pendingReleaseCount = 2;
        Handler handler = new Handler(Looper.getMainLooper());
        int[] released = {0};
        for (int i = 0; i < 2; i++) {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
            // Each run releases its own track and posts the listener call to the main-looper
            // handler.
            new DispatchTask(track, handler, (events.ReleaseListener) () -> released[0]++, 17).run();
            // After the first release (i == 0) the executor still runs; after the second it is
            // shut down.
            assertEquals(i == 1, executor.isShutdown());
        }
        assertNull(AudioOutput.releaseExecutor);
        // The listener calls were posted to the main looper, so both are counted only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, released[0]);
    }

    @Test
    public void queueUpdateSetsPlayingReadingAndCurrentOnlyForANonEmptyQueue() {
        PlayerHolder holder = new PlayerHolder();
        holder.analytics.player = new PlayerImpl();
        holder.analytics.player.timeline.add(new TimelinePeriod("b"));
        MediaQueueTracker tracker = holder.analytics.queueTracker;
        // An empty queue with a null current period leaves playingPeriod unset.
        new DispatchTask(holder, ImmutableList.builder(), null, 6).run();
        assertNull(tracker.playingPeriod);

        PeriodId a = new PeriodId("a");
        PeriodId b = new PeriodId("b");
        // For queue a, b with b current: playing is the head a, reading and current are b, and b's
        // timeline entry is the period "b" found in the player's timeline.
        new DispatchTask(holder, ImmutableList.builder().add(a, b), b, 6).run();
        assertEquals(List.of(a, b), tracker.queue);
        assertEquals(a, tracker.playingPeriod);
        assertEquals(b, tracker.readingPeriod);
        assertEquals(b, tracker.currentPeriod);
        assertEquals("b", tracker.timelines.get(b).uid);
    }

    @Test
    public void anyThreadErrorIsAnsweredOnTheMainThread() throws Exception {
        List<String> seen = new ArrayList<>();
        AnyThreadResult result = new AnyThreadResult(new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String code, String message, Object details) {
                seen.add(code + "|" + message + "|" + details + "|" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void notImplemented() {
            }
        });
        // error is called on a worker thread and joined, so the call has returned before anything
        // is checked.
        Thread worker = new Thread(() -> result.error("E1", "failed", 3));
        worker.start();
        worker.join();
        // Nothing has reached the wrapped result yet: the error waits on the main looper.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the error arrives with all three values and on the main thread.
        assertEquals(List.of("E1|failed|3|true"), seen);
    }
}
