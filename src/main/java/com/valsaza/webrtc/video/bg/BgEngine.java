package com.valsaza.webrtc.video.bg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Segmentation + mask matting on an own {@link HandlerThread}:
 * {@link SelfieSegmenter} (through {@link SegGuard}) yields person
 * probabilities on 256×256 input. Each probability goes through a
 * smoothstep 8-bit LUT, is moved by the submitted rotation into the upright
 * mask and averaged with the previous mask (`(m + prev + 1) >> 1`).
 * One frame is in flight at a time.
 */
final class BgEngine {
    /**
     * Input is N×N luma with (N/2)×(N/2) chroma, and the output mask is N×N.
     */
    static final int N = 256;

    public static final class Mask {
        /** N×N 8-bit mask, upright. */
        final byte[] data;
        final long seq;
        public Mask(byte[] data, long seq) { this.data = data; this.seq = seq; }
    }

    private static final String TAG = "VzBgEngine";

    private final HandlerThread thread = new HandlerThread("vz-bg-seg",
            android.os.Process.THREAD_PRIORITY_DISPLAY);
    private final Handler handler;
    private volatile SegGuard guard;          // wraps the segmenter
    private volatile boolean failed = false;
    private volatile boolean closed = false;
    private volatile String failCodeOverride = null; // E-VBG-02 (engine thread threw)

    // Working buffers (engine thread).
    private final byte[] inY = new byte[N * N];
    private final byte[] inU = new byte[(N / 2) * (N / 2)];
    private final byte[] inV = new byte[(N / 2) * (N / 2)];

    private volatile boolean busy = false;            // in-flight / backpressure
    private int inRotation;                           // rotation of the next run
    private final float[] conf = new float[N * N];    // segmenter output
    private final byte[] prev = new byte[N * N];      // EMA state
    private boolean havePrev = false;
    private volatile Mask latest = null;
    private long seq = 0;
    private volatile float segMsEma = 0f;

    // smoothstep(0.25, 0.75, p) quantized to 8 bits:
    // t = clamp((i/255 - 0.25)/0.5, 0, 1), q = t²(3-2t), value = round(255q).
    static final int LUT_MAX = 256;
    /**
     * Worked values: indices 0..63 map to 0, 128 maps to 129, and 192..255 map to 255.
     */
    private static final byte[] LUT = new byte[LUT_MAX];
    static {
        for (int i = 0; i < LUT_MAX; i++) {
            float s = (i / 255f - 0.25f) / 0.5f;
            if (s < 0f) s = 0f;
            if (s > 1f) s = 1f;
            float q = s * s * (3f - 2f * s);
            LUT[i] = (byte) Math.round(255f * q);
        }
    }

    public BgEngine(Context ctx, int cpuThreads) {
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            SegGuard g = new SegGuard(safe -> new SelfieSegmenter(ctx, cpuThreads, safe));
            boolean ok = g.init();
            if (closed) { g.close(); return; } // close() won the race: drop, don't leak
            guard = g;
            // The guard is stored even on failure so that shutdown() still closes it.
            if (!ok) failed = true;
            Log.w(TAG, "init " + (ok ? "ok" : "FAILED") + " [" + g.note()
                    + "] degraded=" + g.degraded());
        });
    }

    /** Whether the engine can take a new frame right now. */
    public boolean idle() {
        return !busy && guard != null && !failed && !closed;
    }

    /** Copies one frame's 256×256 Y and 128×128 U/V planes onto the engine
     * thread and queues a segmentation run; {@code rotation} is the frame's
     * rotation in degrees. */
    public void submit(byte[] yPlane, byte[] uPlane, byte[] vPlane, int rotation) {
        System.arraycopy(yPlane, 0, inY, 0, inY.length);
        System.arraycopy(uPlane, 0, inU, 0, inU.length);
        System.arraycopy(vPlane, 0, inV, 0, inV.length);
        inRotation = rotation;
        // Set before posting so idle() turns false at once; runOnce clears it in its finally
        // block, even on an early return.
        busy = true;
        handler.post(this::runOnce);
    }

    void runOnce() {
        try {
            SegGuard g = guard; // snapshot of the volatile field
            if (g == null || closed || failed) { return; }
            long t0 = System.nanoTime();
            boolean degBefore = g.degraded();
            boolean emitted = g.run(inY, inU, inV, inRotation, conf);
            if (g.degraded() != degBefore || g.failed()) {
                Log.w(TAG, "run [" + g.note() + "] failCode=" + g.failCode());
            }
            if (g.failed()) { failed = true; return; }
            // With no new output, the previous mask stays latest and the EMA state is untouched.
            if (!emitted) return;

            // conf (X[r*N+c]) → upright mask.
            // (row, col) = pixel in `conf`; (dr, dc) = its place in the mask:
            //   rotation 0:   (row,         col       )
            //   rotation 90:  (N-1-col,     row       )
            //   rotation 180: (N-1-row,     N-1-col   )
            //   rotation 270: (col,         N-1-row   )
            // EMA is positional on the upright frame.
            byte[] out = new byte[N * N];
            for (int row = 0; row < N; row++) {
                for (int col = 0; col < N; col++) {
                    int dr, dc;
                    switch (inRotation) {
                        case 90:  dr = N - 1 - col; dc = row; break;
                        case 180: dr = N - 1 - row; dc = N - 1 - col; break;
                        case 270: dr = col; dc = N - 1 - row; break;
                        case 0:   dr = row; dc = col; break;
                        // Rotations other than 0, 90, 180 and 270 are treated as 0.
                        default:  dr = row; dc = col; break;
                    }
                    // Probability → 8-bit index, clamped to the LUT.
                    int roundedProb = (int) (conf[row * N + col] * 255f + 0.5f);
                    int q = roundedProb < 0 ? 0 : (roundedProb < LUT_MAX ? roundedProb : LUT_MAX - 1);
                    // smoothstep via LUT
                    int cur = LUT[q] & 0xFF;
                    int dst = dr * N + dc;
                    int m = havePrev
                            ? (cur + (prev[dst] & 0xFF) + 1) >> 1 // temporal EMA with the previous mask
                            : cur;
                    out[dst] = (byte) m;
                }
            }
            System.arraycopy(out, 0, prev, 0, out.length);
            havePrev = true;
            // seq grows by one per published mask, so readers can tell a new mask from one they
            // have already seen.
            latest = new Mask(out, ++seq);
            float segMs = (System.nanoTime() - t0) / 1e6f;
            // The first sample seeds the EMA. Example: 40 ms, then 60 ms → 44 ms.
            segMsEma = segMsEma == 0f ? segMs : segMsEma * 0.8f + segMs * 0.2f;
        } catch (Throwable t) {
            // Any throwable on the engine thread fails the engine for good, and failCode() reports
            // this code ahead of the guard's.
            failCodeOverride = SegGuard.E_RUN + ":" + t.getClass().getSimpleName();
            failed = true;
        } finally {
            busy = false; // backpressure flag: accept the next submit
        }
    }

    /** Newest mask, or null before the first one. */
    public Mask latest() { return latest; }

    public boolean failed() { return failed; }

    /** Whether the segmenter is set up and the engine has neither failed nor
     *  been closed. */
    public boolean ready() { return guard != null && !failed && !closed; }

    public float segMs() { return segMsEma; }

    public void close() {
        // Set first, so that a pending init or run sees it and bails before shutdown frees the
        // segmenter.
        closed = true;
        // The engine thread frees the segmenter and then quits.
        handler.post(this::shutdown);
    }

    /** Engine-thread half of close(): frees the segmenter and quits the
     * thread. */
    void shutdown() {
        SegGuard g = guard;
        guard = null;
        if (g != null) g.close();
        thread.quitSafely();
    }

    /** Summary code for the failed event: the guard's concrete code if it has
     * one, "E-VBG-02:<ExceptionClass>" when the engine thread itself threw,
     * "E-VBG-01" (generic) when the engine failed without a more specific
     * code. */
    public String failCode() {
        // Order of precedence: engine-thread exception, then the guard's code, then the generic
        // code (only when failed).
        if (failCodeOverride != null) return failCodeOverride;
        SegGuard g = guard;
        String code = g == null ? null : g.failCode();
        if (code != null) return code;
        return failed ? SegGuard.E_INIT : null;
    }
}
