/*
 * Runnable that forwards to the engine when run: kind 0 calls runOnce, and any other kind calls
 * shutdown.
 */
package com.valsaza.webrtc.video.bg;

public final class BgEngineTask implements Runnable {
  public final int kind;
  public final BgEngine engine;

  public BgEngineTask(BgEngine engine, int kind) {
    this.kind = kind;
    this.engine = engine;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        engine.runOnce();
        return;
      default:
        engine.shutdown();
        return;
    }
  }
}
