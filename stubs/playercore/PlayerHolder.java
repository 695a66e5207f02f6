// Stand-in for a media player's analytics holder: the player and the tracker of its period queue.
package playercore;

import common.MediaQueueTracker;

/** Holds the analytics state of one player. */
public final class PlayerHolder {
    public final Analytics analytics = new Analytics();

    /** The player being observed and its queue tracker. */
    public static final class Analytics {
        public PlayerImpl player;
        public final MediaQueueTracker queueTracker = new MediaQueueTracker();
    }
}
