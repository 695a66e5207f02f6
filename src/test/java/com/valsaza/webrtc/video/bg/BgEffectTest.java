/*
 * Covers the background-effect stack: the bg_effect channel, BgManager and its engine, and the
 * processors it hangs on local tracks. start() builds an activity, plays Dart on the channel,
 * recording each call as "method code", and attaches a LocalVideoTrack whose output frames collect
 * in out. Synthetic I420 frames are pushed through that track. Because BgManager is a singleton,
 * setUp clears its stored context and tearDown switches the effect off. SegGuard is tested on its
 * own with a factory whose runs always fail.
 */
package com.valsaza.webrtc.video.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellevik.app.MainActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import com.valsaza.webrtc.video.LocalVideoTrack;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

/** The bg_effect channel and the background processor on a local track, with made-up frames. */
@RunWith(RobolectricTestRunner.class)
public class BgEffectTest {
    /**
     * The default frame size. With these values the "person" box in frame() spans x 97..223 and y
     * 61..179.
     */
    private static final int W = 320, H = 240;
    private MethodChannel dart;
    /**
     * Calls from the platform to Dart, stored as "method code". The code is "null" when the
     * arguments carry no code.
     */
    private final List<String> events = new ArrayList<>();
    private final List<VideoFrame> out = new ArrayList<>();
    private LocalVideoTrack track;

    @Before
    public void setUp() throws Exception {
        // BgManager keeps the first context of the process; each test starts from its own.
        Field context = BgManager.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // Without this reset, a context kept by an earlier test, such as the wrapper whose asset
        // access throws, would leak into the next test.
        context.set(BgManager.INSTANCE, null);
    }

    /** Plays Dart on the activity's bg_effect channel and hangs a processed track off the manager. */
    private void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new MethodChannel(
                activity.getFlutterEngine().getDartExecutor().getDartMessenger(), "sellevik/bg_effect");
        dart.setMethodCallHandler((call, result) -> {
            // Every call the platform makes is expected to carry a map argument.
            events.add(call.method + " " + ((Map<?, ?>) call.arguments).get("code"));
            result.success(null);
        });
        VideoTrack videoTrack = new VideoTrack();
        // Processed frames are collected here in order, so out.get(n) is the output for the n-th
        // frame pushed.
        videoTrack.addSink(out::add);
        track = new LocalVideoTrack(videoTrack);
        BgManager.INSTANCE.attach(track);
    }

    @Test
    public void aDroppedTrackLeavesNoProcessorBehind() throws Exception {
        Field field = BgManager.class.getDeclaredField("processors");
        field.setAccessible(true);
        Collection<?> processors = (Collection<?>) field.get(BgManager.INSTANCE);
        // Snapshots the processors set before and after attach; the difference is the processor
        // made for the new track.
        List<Object> earlier = new ArrayList<>(processors);
        BgManager.INSTANCE.attach(new LocalVideoTrack(new VideoTrack()));
        List<Object> added = new ArrayList<>(processors);
        added.removeAll(earlier);
        // After clear(), only the weak reference points at that processor. The await loop collects
        // garbage until it clears, which happens only if the manager does not keep it reachable
        // once the track itself is unreachable.
        WeakReference<Object> processor = new WeakReference<>(added.get(0));
        added.clear();

        await(() -> {
            System.gc();
            return processor.get() == null;
        });
    }

    @After
    public void tearDown() {
        // The manager is shared by every test, so each test ends with the effect off.
        BgManager.INSTANCE.setConfig(BgConfig.OFF);
    }

    private void set(int mode, String imagePath, boolean eco) {
        Map<String, Object> args = new HashMap<>();
        args.put("mode", mode);
        args.put("imagePath", imagePath);
        args.put("eco", eco);
        dart.invokeMethod("set", args);
    }

    /** A gray checkerboard with a skin-coloured checkered "person" box in the middle. */
    private static VideoFrame frame(int w, int h) {
        JavaI420Buffer b = JavaI420Buffer.allocate(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The box covers the middle: |x − w/2| < w/5 and |y − h/2| < h/4. Luma alternates
                // in 4-pixel squares, 140/190 inside the box and 40/200 outside.
                boolean person = Math.abs(x - w / 2) < w / 5 && Math.abs(y - h / 2) < h / 4;
                boolean dark = (x / 4 + y / 4) % 2 == 0;
                b.getDataY().put(y * w + x, (byte) (person ? (dark ? 140 : 190) : (dark ? 40 : 200)));
                // Chroma is subsampled 2×2, so it is written once per even (x, y). Pixels inside
                // the box get 102/157; the neutral 128/128 marks the background.
                if (x % 2 == 0 && y % 2 == 0) {
                    int c = y / 2 * b.getStrideU() + x / 2;
                    b.getDataU().put(c, (byte) (person ? 102 : 128));
                    b.getDataV().put(c, (byte) (person ? 157 : 128));
                }
            }
        }
        return new VideoFrame(b, 0, System.nanoTime());
    }

    private static int y(VideoFrame f, int x, int y) {
        VideoFrame.I420Buffer b = (VideoFrame.I420Buffer) f.getBuffer();
        // Masks to 0..255, because Java bytes are signed and values above 127 would otherwise read
        // as negative.
        return b.getDataY().get(y * b.getStrideY() + x) & 0xff;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to roughly 10 s, then asserts, so a condition that never holds fails the test
        // rather than hanging it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void blurKeepsThePersonAndBlursTheBackground() throws Exception {
        start();
        set(BgConfig.MODE_BLUR, null, false);
        BgEngine engine = BgManager.INSTANCE.engine();
        // Waits for the engine to finish setting up before the first frame is pushed.
        await(engine::idle);
        VideoFrame in = frame(W, H);
        track.onFrame(in);
        // The first frame only gets a mask computed. The same frame is pushed again, so that its
        // output (out.get(1)) is drawn with that mask.
        await(() -> engine.latest() != null);
        track.onFrame(in);
        VideoFrame result = out.get(1);
        int diff = 0;
        for (int x = 0; x < 40; x++) {
            // x runs from 140 to 179 on row 120, inside the box: person pixels must pass through
            // unchanged.
            assertEquals(y(in, W / 2 - 20 + x, H / 2), y(result, W / 2 - 20 + x, H / 2));
            diff += Math.abs(y(in, x, 10) - y(result, x, 10));
        }
        // The average absolute change along row 10, x 0..39, which is background only, must exceed
        // 30. The division is integer division.
        assertTrue("background unchanged: " + diff, diff / 40 > 30);
    }

    @Test
    public void imageModeUsesThePhotoOrGray() throws Exception {
        start();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        // Black, because Robolectric's legacy graphics (the only mode on every host) draw nothing;
        // an unreadable file must decode to nothing, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Bitmap black = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream s = new FileOutputStream(photo)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        set(BgConfig.MODE_IMAGE, photo.getPath(), false);
        track.onFrame(frame(W, H));
        // A pure black photo is 16 in limited-range luma, so the background at (5, 5) shows the
        // photo.
        assertEquals(16, y(out.get(0), 5, 5)); // limited-range luma of black
        set(BgConfig.MODE_IMAGE, photo.getPath() + ".missing", false);
        track.onFrame(frame(W, H));
        // A path that cannot be decoded falls back to a flat background of luma 110, the gray in
        // the test's name.
        assertEquals(110, y(out.get(1), 5, 5));
    }

    @Test
    public void ecoModeScalesDownLargeFrames() {
        start();
        set(BgConfig.MODE_BLUR, null, true);
        track.onFrame(frame(1920, 1080));
        track.onFrame(frame(640, 480));
        // With eco on, the 1920×1080 frame comes out at half size, 960×540. The 640-wide frame
        // keeps its width.
        assertEquals(960, out.get(0).getBuffer().getWidth());
        assertEquals(540, out.get(0).getBuffer().getHeight());
        assertEquals(640, out.get(1).getBuffer().getWidth());
    }

    @Test
    public void failedInitIsReportedOnceAsEVbg01() throws Exception {
        // Assets that cannot be opened make both the default and the safe-mode init fail.
        BgManager.INSTANCE.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Returning itself makes the wrapper the context the manager keeps, so the failing
                // getAssets below is the one actually used.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        });
        start();
        set(BgConfig.MODE_BLUR, null, false);
        // Waits until both the default and the safe-mode setup have given up.
        await(BgManager.INSTANCE.engine()::failed);
        track.onFrame(frame(W, H));
        track.onFrame(frame(W, H));
        shadowOf(Looper.getMainLooper()).idle();
        // Two frames arrive after the failure, but exactly one failed event reaches Dart, with
        // code E-VBG-01 and the exception's class name.
        assertEquals(List.of("failed E-VBG-01:IllegalStateException"), events);
    }

    @Test
    public void threeFailedRunsDegradeToSafeMode() {
        List<Boolean> built = new ArrayList<>();
        // The factory receives the safe flag; built records each flag in order.
        SegGuard guard = new SegGuard(safe -> {
            built.add(safe);
            return new SegGuard.Seg() {
                @Override
                public void run(byte[] y, byte[] u, byte[] v, int rotation, float[] mask) {
                    throw new IllegalStateException("run");
                }

                @Override
                public void close() {}
            };
        });
        assertTrue(guard.init());
        for (int i = 0; i < 3; i++) {
            guard.run(null, null, null, 0, null);
        }
        // init builds with false. After the three failing runs, one rebuild with true follows, and
        // no further builds.
        assertEquals(List.of(false, true), built);
        // The guard ends up degraded, not failed: a safe-mode segmenter still exists.
        assertTrue(guard.degraded() && !guard.failed());
    }

    @Test
    public void slowWindowsReportOverload() {
        start();
        // Two over-budget windows of 45 frames at 30 fps; the clock starts past the cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Timestamps start at 1 s and step 33 ms, about 30 fps. Each frame reports 40 ms of work,
        // so all 90 frames fall in the two over-budget windows.
        long ts = 1_000_000_000L;
        for (int i = 0; i < 90; i++) {
            BgManager.INSTANCE.recordFrame(40.0, ts += 33_000_000L, W, H);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A single overload event is expected. Its arguments carry no code, hence "null".
        assertEquals(List.of("overload null"), events);
    }
}
