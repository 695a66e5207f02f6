// Stand-in for a media player's timeline period: one period of the current timeline, known by uid.
package playback;

/** One period of a timeline. */
public final class TimelinePeriod {
    public final Object uid;

    public TimelinePeriod(Object uid) {
        this.uid = uid;
    }
}
