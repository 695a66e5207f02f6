/*
 * Drives the local-recording method channel and the segment helpers, using Robolectric's media
 * shadows in place of real codecs and extractors. setUp registers copy-through encoders before the
 * activity is built, so the recorder can create its codecs. Channel calls go through call(), which
 * pumps the main looper until a reply arrives. Free space is faked per directory with
 * ShadowStatFs. The remaining tests build segment files and meta.json by hand and call
 * mergeSegments, writeMeta and recoverRecordings directly, checking the files and status values
 * they leave behind.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellevik.app.MainActivity;

import android.media.MediaFormat;
import android.os.Looper;

import app.media.FileTextIo;
import app.media.RecordingSegmentsKt;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private MainActivity activity;
    /**
     * The Dart end of the local-recording channel, used both to invoke methods and to receive
     * events from the platform.
     */
    private MethodChannel dart;
    /**
     * The recordings folder under the app's files dir; start passes it as the parent directory,
     * and the merge and recovery tests create folders in it.
     */
    private File dir;

    @Before
    public void setUp() {
        // Robolectric's codecs copy input to output; its encoder input surface takes no frames.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Registered before the activity is built, so the recorder finds an encoder for each MIME
        // type when it starts.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        dart = new MethodChannel(messenger, "sellevik/local_recording");
        dir = new File(activity.getFilesDir(), "recordings");
    }

    /** Calls the channel as Dart does and runs the main looper until the reply comes. */
    private Object call(String method, Map<String, Object> args) throws Exception {
        // Stays null until some reply arrives. A success with null is stored as the string "null",
        // and an error stores its code, so absence and a null answer stay distinct.
        AtomicReference<Object> reply = new AtomicReference<>();
        dart.invokeMethod(method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply.set(result == null ? "null" : result); }
            @Override public void error(String code, String message, Object details) { reply.set(code); }
            @Override public void notImplemented() { reply.set("notImplemented"); }
        });
        // Polls for up to 1000 rounds of idle plus 10 ms, roughly 10 s, because replies may be
        // posted back from worker threads.
        for (int i = 0; i < 1000 && reply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply.get();
    }

    private Object start(String name) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("dir", dir.getPath());
        args.put("name", name);
        return call("start", args);
    }

    private static JSONObject meta(File folder) throws Exception {
        return new JSONObject(FileTextIo.read(new File(folder, "meta.json")));
    }

    @Test
    public void startAndStopWriteMeta() throws Exception {
        // About a million free blocks is far above the low-space thresholds, so no warning
        // interferes with start and stop.
        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000);
        String path = (String) start("m1");
        assertEquals(new File(dir, "m1").getPath(), path);
        assertEquals("recording", meta(new File(path)).getString("status"));
        // A second start while the first is running answers null.
        assertEquals("already recording", "null", start("m2"));

        Map<?, ?> last = (Map<?, ?>) call("stop", null);
        // No frame reaches the encoder's surface here, so no segment starts: the writer says empty.
        assertEquals("empty", last.get("status"));
        assertEquals("empty", meta(new File(path)).getString("status"));
        // Stop must also release the session's recorder. A second stop then has nothing to stop
        // and again answers null.
        assertNull(RecordingSession.recorder);
        assertEquals("null", call("stop", null));
    }

    @Test
    public void lowSpaceReachesDart() throws Exception {
        // 150000 blocks of 4 KiB: about 586 MiB, under the 1 GiB warning and over the 300 MiB stop.
        ShadowStatFs.registerStats(dir, 1_000_000, 150_000, 150_000);
        List<MethodCall> events = new CopyOnWriteArrayList<>();
        // The platform's events to Dart arrive as method calls on this channel and are collected
        // here. The list type tolerates being written from another thread.
        dart.setMethodCallHandler((event, result) -> events.add(event));
        start("low");
        // Waits up to about 8 s for the first event, pumping the main looper so posted calls run.
        for (int i = 0; i < 800 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        call("stop", null);
        // Exactly one warning must arrive, even though recording continued until stop.
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) events.get(0).arguments;
        assertEquals("lowSpace", event.get("type"));
        assertEquals(150_000L * 4096, event.get("freeBytes"));
        // Expected value: 150000 × 4096 = 614,400,000 free bytes, minus 300 MiB (314,572,800),
        // gives 299,827,200. Integer-dividing that by 15,720,000 gives 19.
        assertEquals((150_000L * 4096 - 300L * 1024 * 1024) / 15_720_000L, event.get("minutesLeft"));
    }

    /** A segment file whose one track the extractor reads as {@code size} bytes. */
    private static void segment(File folder, String name, int size) throws Exception {
        // The file exists but is empty. Only the extractor shadow, keyed by its path, gives it a
        // track of size bytes.
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[size]);
    }

    private static JSONObject recordingMeta(String... files) throws Exception {
        JSONArray segments = new JSONArray();
        for (int i = 0; i < files.length; i++) {
            // Each listed file gets a base of i × 60 s, so three files have bases 0, 60,000,000
            // and 120,000,000 µs.
            segments.put(new JSONObject().put("file", files[i]).put("baseUs", i * 60_000_000L));
        }
        return new JSONObject().put("status", "recording").put("segments", segments);
    }

    @Test
    public void mergeSegmentsJoinsListedSegments() throws Exception {
        File folder = new File(dir, "merge");
        assertTrue(folder.mkdirs());
        segment(folder, "seg_000.mp4", 300);
        segment(folder, "seg_002.mp4", 200);
        // seg_001 is listed but never created.
        JSONObject meta = recordingMeta("seg_000.mp4", "seg_001.mp4", "seg_002.mp4");

        assertTrue(RecordingSegmentsKt.mergeSegments(folder, meta));
        File merged = new File(folder, "meeting.mp4");
        assertEquals(500, merged.length());
        assertEquals("meeting.mp4", meta.getString("final"));
        assertEquals(500, meta.getLong("sizeBytes"));
        // The missing seg_001 is skipped; the last segment's base gives the duration.
        assertEquals(120_000, meta.getLong("durationMs"));
        assertFalse(new File(folder, "seg_000.mp4").exists());
        assertFalse(new File(folder, "seg_002.mp4").exists());

        // Meta without segments makes the merge fail without deleting the meeting.mp4 written
        // earlier.
        assertFalse(RecordingSegmentsKt.mergeSegments(folder, new JSONObject()));
        assertTrue(merged.exists());
    }

    @Test
    public void mergeThatNeverStartsLeavesNoOutput() throws Exception {
        File folder = new File(dir, "unstarted");
        assertTrue(folder.mkdirs());
        segment(folder, "seg_000.mp4", 100);
        // The test extractor selects one track only, so a second track fails this segment after
        // the muxer was made and before it started.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(folder, "seg_000.mp4").getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[100]);

        assertFalse(RecordingSegmentsKt.mergeSegments(folder, recordingMeta("seg_000.mp4")));
        // A muxer that was created but never started must not leave a partial meeting.mp4.
        assertFalse(new File(folder, "meeting.mp4").exists());
    }

    @Test
    public void recoverRecordingsMarksRecoveredLostAndSkips() throws Exception {
        File good = new File(dir, "good");
        File bad = new File(dir, "bad");
        File skip = new File(dir, "skip");
        File done = new File(dir, "done");
        // All four folders start with status recording and a single listed segment.
        for (File folder : new File[] {good, bad, skip, done}) {
            assertTrue(folder.mkdirs());
            RecordingSegmentsKt.writeMeta(folder, recordingMeta("seg_000.mp4"));
        }
        segment(good, "seg_000.mp4", 100);
        // Not readable by the extractor: the segment is set aside as .bad.
        assertTrue(new File(bad, "seg_000.mp4").createNewFile());
        // Overwrites done's meta, so that folder is no longer in the recording state.
        RecordingSegmentsKt.writeMeta(done, new JSONObject().put("status", "done"));

        // Counts the two folders it handled: good, which becomes recovered with a merged file, and
        // bad, which becomes lost. skip is passed as the folder to leave alone, and done is not in
        // the recording state.
        assertEquals(2, RecordingSegmentsKt.recoverRecordings(dir, skip));
        assertEquals("recovered", meta(good).getString("status"));
        assertTrue(new File(good, "meeting.mp4").exists());
        assertEquals("lost", meta(bad).getString("status"));
        assertTrue(new File(bad, "seg_000.mp4.bad").exists());
        assertEquals("recording", meta(skip).getString("status"));
        assertEquals("done", meta(done).getString("status"));
        // A second pass finds no folder still recording other than skip, so it handles none.
        assertEquals(0, RecordingSegmentsKt.recoverRecordings(dir, skip));
    }
}
