// Stand-in for a media player: its current timeline (a list of periods) and the period playing now.
package playercore;

import playback.TimelinePeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A player's timeline and the index of the period it is in. */
public final class PlayerImpl {
    public final List<TimelinePeriod> timeline = new ArrayList<>();
    public int currentPeriodIndex;

    public List<TimelinePeriod> currentTimeline() {
        return Collections.unmodifiableList(new ArrayList<>(timeline));
    }

    /** The uid of the period the player is in, or null when the timeline has no such period. */
    public Object currentPeriodUid() {
        return currentPeriodIndex >= 0 && currentPeriodIndex < timeline.size()
                ? timeline.get(currentPeriodIndex).uid : null;
    }
}
