/*
 * Wraps a channel callback as a Runnable so it can be posted and run later: kind 0 calls
 * notifyOverload with the stored map, and every other kind calls notifyFailed with it.
 */
package com.valsaza.webrtc.video.bg;

import java.util.HashMap;

public final class BgChannelTask implements Runnable {
  public final int kind;
  public final BgChannel channel;
  public final HashMap map;

  public BgChannelTask(BgChannel channel, HashMap map, int kind) {
    this.kind = kind;
    this.channel = channel;
    this.map = map;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        channel.notifyOverload(map);
        return;
      default:
        channel.notifyFailed(map);
        return;
    }
  }
}
