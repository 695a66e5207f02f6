package com.valsaza.webrtc.video.bg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.valsaza.webrtc.video.LocalVideoTrack;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/** Shared background-effect state: config, engine and the attached
 *  processors. */
public final class BgManager {
    public static final BgManager INSTANCE = new BgManager();

    /** Callbacks fire on an engine/processor thread; the impl must hop to the
     *  main thread. */
    public interface Listener {
        void onFailed(String code);
        void onOverload(double avgMs, double segMs, double budgetMs);
    }

    private volatile BgConfig config = BgConfig.OFF;
    private volatile BgEngine engine;
    private Context appContext;
    private volatile Listener listener;
    /**
     * Guarded by its own monitor, not by this object's lock. Held weakly, so a processor goes
     * with the track that holds it.
     */
    private final Set<BgProcessor> processors = Collections.newSetFromMap(new WeakHashMap<>());

    private BgManager() {}

    public void setContext(Context ctx) {
        // The application context is stored so that no activity context is held; later calls are
        // ignored.
        if (appContext == null) appContext = ctx.getApplicationContext();
    }

    public void setListener(Listener l) { listener = l; }

    public BgConfig config() { return config; }

    /** Current engine (may be null while idle). */
    public BgEngine engine() { return engine; }

    /** Replacement-image cache: decode, crop, scale, rotate and YUV conversion
     *  run once per photo/size/rotation, not per frame. */
    private ImagePlanes imageCache;

    public static final class ImagePlanes {
        final String key;
        final byte[] y;
        final byte[] u;
        final byte[] v;
        public ImagePlanes(String key, byte[] y, byte[] u, byte[] v) {
            this.key = key; this.y = y; this.u = u; this.v = v;
        }
    }

    /** Replacement photo as W×H planes (full-size Y, half-size U and V):
     * aspect-fill (center crop) at the rotated size, then rotated by
     * -rotation. Falls back to neutral gray when the file is missing or can't
     * be decoded. */
    public synchronized ImagePlanes imageBackground(String path, int W, int H, int rotation) {
        // Single-entry cache: a change in path, size or rotation rebuilds it. Example key:
        // "bg.jpg|640x360|90".
        String key = path + "|" + W + "x" + H + "|" + rotation;
        if (imageCache != null && imageCache.key.equals(key)) return imageCache;
        ImagePlanes p = null;
        // Any throwable, such as a decode or out-of-memory error, falls back to gray.
        try { p = buildImagePlanes(path, W, H, rotation, key); } catch (Throwable ignored) {}
        if (p == null) {
            // No wrong-colored background beats a crash: neutral gray.
            int c = W * H, cc = ((W + 1) / 2) * ((H + 1) / 2);
            byte[] y = new byte[c], u = new byte[cc], v = new byte[cc];
            // Chroma 128 carries no color, so these planes form a plain gray.
            Arrays.fill(y, (byte) 110);
            Arrays.fill(u, (byte) 128);
            Arrays.fill(v, (byte) 128);
            p = new ImagePlanes(key, y, u, v);
        }
        imageCache = p;
        return p;
    }

    private static ImagePlanes buildImagePlanes(String path, int W, int H,
                                         int rotation, String key) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // A bounds-only decode leaves outWidth/outHeight ≤ 0 when the file can't be read.
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        // Cheap subsampling down to ~aspect-fill size (power-of-two steps).
        int target = Math.max(W, H), sample = 1;
        // Example: a 4000×3000 photo with target 1280 gives sample 2 (decoded as 2000×1500);
        // sample 4 would leave 1000 < 1280.
        while (opt.outWidth / (sample * 2) >= target
                && opt.outHeight / (sample * 2) >= target) sample *= 2;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;
        Bitmap raw = BitmapFactory.decodeFile(path, opt);
        if (raw == null) return null;

        // For 90/270 the fill is done at the swapped size, so that after rotation the bitmap is
        // W×H. Example: 640×360 at 90 → fill 360×640.
        int fillW = rotation % 180 == 0 ? W : H, fillH = rotation % 180 == 0 ? H : W;
        Bitmap filled = Bitmap.createBitmap(fillW, fillH, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(filled);
        // Example: a 2000×1500 source into 640×360 gives s=0.32 → src 2000×1125, starting at top
        // 187.
        float s = Math.max(fillW / (float) raw.getWidth(),
                fillH / (float) raw.getHeight()); // cover = largest scale
        int sw = Math.round(fillW / s), sh = Math.round(fillH / s);
        Rect src = new Rect(
                (raw.getWidth() - sw) / 2, (raw.getHeight() - sh) / 2, 0, 0);
        src.right = src.left + sw; src.bottom = src.top + sh;
        cv.drawBitmap(raw, src, new Rect(0, 0, fillW, fillH), null);
        raw.recycle();

        Bitmap oriented = filled;
        if (rotation != 0) { // rotate the filled buffer by -rotation
            Matrix mx = new Matrix();
            mx.postRotate(-rotation);
            // getPixels below reads exactly W×H, so rotation must be a multiple of 90.
            oriented = Bitmap.createBitmap(filled, 0, 0, fillW, fillH, mx, true);
            filled.recycle();
        }

        int[] px = new int[W * H];
        oriented.getPixels(px, 0, W, 0, 0, W, H);
        oriented.recycle();
        // BT.601 full → limited range.
        int cw = (W + 1) / 2, ch = (H + 1) / 2;
        byte[] y = new byte[W * H], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                int argb = px[row * W + col];
                int r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
                // Example: white → 235, black → 16. Equal r, g and b give chroma 128, since the
                // coefficients sum to 0.
                y[row * W + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // With odd W or H the last even row and column still fill the rounded-up chroma
                // planes.
                if ((row & 1) == 0 && (col & 1) == 0) { // chroma: top-left sample of each 2×2 block
                    int ui = (row >> 1) * cw + (col >> 1);
                    u[ui] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[ui] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new ImagePlanes(key, y, u, v);
    }

    // ── Telemetry window ───────
    private static final int WINDOW_FRAMES = 45;
    private int winFrames = 0;
    private double winProcMs = 0;
    private int lastW, lastH;

    // ── Auto-degrade.
    private int overWindows = 0;           // consecutive over-budget windows
    private long lastTsNs = 0;
    private double frameIntervalMs = 33.0; // live EMA of the frame interval
    private long lastOverloadNs = 0;       // cooldown stamp
    /** When set, every telemetry window logs its numbers to logcat
     *  ("VzBg" tag); off by default. */
    volatile boolean debugLog = false;

    /** Per processed frame; synchronized because processors may call it from
     *  different threads. */
    public synchronized void recordFrame(double procMs, long tsNs, int w, int h) {
        lastW = w; lastH = h;
        // A first or non-increasing timestamp only updates lastTsNs.
        if (lastTsNs != 0 && tsNs > lastTsNs) {
            double frameMs = (tsNs - lastTsNs) / 1e6; // frame cadence
            // Intervals outside 5–500 ms, such as pauses or duplicated frames, leave the estimate
            // unchanged.
            if (frameMs > 5 && frameMs < 500) frameIntervalMs = frameIntervalMs * 0.9 + frameMs * 0.1;
        }
        lastTsNs = tsNs;
        winProcMs += procMs;
        if (++winFrames < WINDOW_FRAMES) return;
        double avg = winProcMs / winFrames;
        winFrames = 0; winProcMs = 0;
        BgEngine e = engine;
        double segMs = e != null ? e.segMs() : 0;
        if (debugLog) Log.i("VzBg", String.format(Locale.US,
                "window frames=%d avgProcMs=%.2f segMs=%.2f frameIntervalMs=%.1f mode=%d level=%d eco=%b size=%dx%d",
                WINDOW_FRAMES, avg, segMs, frameIntervalMs, config.mode, config.level, config.eco, lastW, lastH));

        // Over budget: avg processor time above max(15 ms, 0.7 × the real frame
        // interval) OR the engine's own segmentation latency above 170 ms.
        double budget = Math.max(15.0, frameIntervalMs * 0.7);
        boolean over = avg > budget || segMs > 170;
        overWindows = over ? overWindows + 1 : 0;
        long nowNs = System.nanoTime();
        // Cooldown 4 s between overload events.
        if (overWindows >= 2 && nowNs - lastOverloadNs > 4_000_000_000L) {
            overWindows = 0;
            lastOverloadNs = nowNs;
            Listener l = listener;
            // Called on the recording thread while this lock is held; the listener must not block.
            if (l != null) l.onOverload(avg, segMs, budget);
        }
    }

    /** One-shot failed event (also re-fired if a fresh engine later fails). */
    private boolean failureReported = false;
    public void reportFailureOnce(String code) {
        if (failureReported) return;
        // Only setConfig re-arms this, when it creates a new engine.
        failureReported = true;
        Listener l = listener;
        if (l != null) l.onFailed(code);
    }

    /** Channel-apply entry: swap config, manage shared engine lifecycle, and
     *  push the change to every attached processor. */
    public synchronized void setConfig(BgConfig next) {
        BgConfig prev = config;
        config = next;
        // Timing from the old config is not mixed into the new window.
        winFrames = 0; winProcMs = 0; overWindows = 0; // fresh telemetry window
        if (next.active()) {
            // A failed engine is replaced on the next active config; eco runs it on 1 thread,
            // otherwise 2.
            if (engine == null || engine.failed()) {
                if (engine != null) engine.close();
                failureReported = false; // fresh engine gets a fresh shot
                // Before setContext, an active config starts no engine.
                if (appContext != null) {
                    engine = new BgEngine(appContext, next.eco ? 1 : 2);
                }
            }
        } else if (engine != null) {
            engine.close();
            engine = null;
        }
        synchronized (processors) {
            // Processors get both configs, called while this lock and the processors lock are
            // held.
            for (BgProcessor p : processors) p.onConfigChanged(prev, next);
        }
    }

    /** Adds a new processor to the track. */
    public void attach(LocalVideoTrack track) {
        BgProcessor p = new BgProcessor(this);
        // Listed before the track gets it, so it already receives config changes when frames
        // start.
        synchronized (processors) { processors.add(p); }
        track.addProcessor(p);
    }

}
