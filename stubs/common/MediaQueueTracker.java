// Stand-in for a media player's period queue tracker: the queued period ids, the playing, reading and
// current ones, and the timeline period each of them maps to.
package common;

import com.google.common.collect.ImmutableList;

import playback.TimelinePeriod;
import playercore.PlayerImpl;
import source.PeriodId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tracks the player's queue of media periods. */
public final class MediaQueueTracker {
    public ImmutableList<?> queue = ImmutableList.of();
    public PeriodId playingPeriod;
    public PeriodId readingPeriod;
    public PeriodId currentPeriod;
    /** The period last seen by the player, used when the player reports none. */
    public TimelinePeriod period;
    public final Map<PeriodId, TimelinePeriod> timelines = new HashMap<>();

    /**
     * The queued id of the period the player is in (or, when it reports none, of the tracked
     * period); the playing period when the queue holds no such id.
     */
    public static PeriodId findCurrentPeriod(PlayerImpl player, ImmutableList<?> queue, PeriodId playing, TimelinePeriod period) {
        Object uid = player.currentPeriodUid();
        if (uid == null && period != null) {
            uid = period.uid;
        }
        for (Object entry : queue) {
            PeriodId id = (PeriodId) entry;
            if (id.periodUid.equals(uid)) {
                return id;
            }
        }
        return playing;
    }

    /** Maps the playing, reading and current ids to their periods in the given timeline. */
    public void updateTimelines(List<TimelinePeriod> timeline) {
        timelines.clear();
        for (PeriodId id : new PeriodId[] {playingPeriod, readingPeriod, currentPeriod}) {
            if (id == null) {
                continue;
            }
            for (TimelinePeriod candidate : timeline) {
                if (candidate.uid.equals(id.periodUid)) {
                    timelines.put(id, candidate);
                }
            }
        }
    }
}
