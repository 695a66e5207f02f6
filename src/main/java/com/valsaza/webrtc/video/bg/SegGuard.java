package com.valsaza.webrtc.video.bg;

import java.io.IOException;

/**
 * Segmentation health state machine around a {@link Seg}.
 *
 * <p>Init tries the default mode, then safe mode; if both fail the guard
 * latches {@code E-VBG-01}. After {@link #RUN_FAIL_LIMIT} consecutive run
 * failures in default mode the segmenter is rebuilt in safe mode; if that
 * rebuild fails the guard latches {@code E-VBG-02}. The same number of
 * consecutive failures in safe mode latches {@code E-VBG-03}. A failed run
 * returns false.
 */
final class SegGuard {
  static final int RUN_FAIL_LIMIT = 3;
  static final String E_INIT = "E-VBG-01";
  static final String E_RUN = "E-VBG-02";
  static final String E_DEGRADED = "E-VBG-03";

  /** Builds a segmenter; safe=true forces the conservative execution mode. */
  public interface Factory {
    Seg create(boolean safe) throws IOException;
  }

  public interface Seg {
    void run(byte[] y, byte[] u, byte[] v, int rotation, float[] mask);

    void close() throws IOException;
  }

  private final Factory factory;
  private Seg seg;
  private boolean safe = false;
  private int consecutiveFails = 0;
  private volatile String failCode = null;
  private volatile String note = "";

  public SegGuard(Factory factory) {
    this.factory = factory;
  }

  /** First construction: default mode, then a safe-mode retry. */
  public boolean init() {
    try {
      seg = factory.create(false);
      return true;
    } catch (Throwable defaultFailure) {
      note = "init:" + name(defaultFailure);
      try {
        seg = factory.create(true);
        safe = true;
        note += " -> safe-init ok";
        return true;
      } catch (Throwable safeFailure) {
        note += " -> safe-init:" + name(safeFailure);
        failCode = E_INIT + ":" + name(safeFailure);
        return false;
      }
    }
  }

  /** Runs one segmentation; returns false if it did not produce a mask. */
  public boolean run(byte[] y, byte[] u, byte[] v, int rotation, float[] mask) {
    Seg current = seg;
    // Once a code is latched, every run returns false without touching the segmenter.
    if (current == null || failCode != null) {
      return false;
    }
    try {
      current.run(y, u, v, rotation, mask);
      consecutiveFails = 0;
      return true;
    } catch (Throwable runFailure) {
      note = "run:" + name(runFailure);
      consecutiveFails++;
      if (consecutiveFails < RUN_FAIL_LIMIT) {
        return false;
      }
      // The counter restarts so the rebuilt safe-mode segmenter gets its own three tries. Example:
      // three default failures trigger a rebuild, and three more latch E-VBG-03.
      consecutiveFails = 0;
      if (safe) {
        // Already running the conservative mode: terminal.
        failCode = E_DEGRADED + ":" + name(runFailure);
        return false;
      }
      try {
        current.close();
      } catch (Throwable ignored) {
      }
      // Cleared before the rebuild so a failed create leaves no closed segmenter in place.
      seg = null;
      try {
        seg = factory.create(true);
        safe = true;
        note += " -> degraded rebuild ok";
      } catch (Throwable rebuildFailure) {
        note += " -> rebuild:" + name(rebuildFailure);
        failCode = E_RUN + ":" + name(rebuildFailure);
      }
      // Returns false even after a successful rebuild, because this frame produced no mask.
      return false;
    }
  }

  public void close() {
    // Clears the field before closing so close runs at most once per segmenter. Close errors are
    // ignored.
    Seg current = seg;
    seg = null;
    if (current != null) {
      try {
        current.close();
      } catch (Throwable ignored) {
      }
    }
  }

  public boolean degraded() {
    return safe;
  }

  public boolean failed() {
    return failCode != null;
  }

  public String failCode() {
    return failCode;
  }

  public String note() {
    return note;
  }

  private static String name(Throwable failure) {
    return failure.getClass().getSimpleName();
  }
}
