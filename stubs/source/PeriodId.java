// Stand-in for a media player's period id: names one period of a timeline by its uid.
package source;

/** Identifies a media period by the uid of its timeline period. */
public final class PeriodId {
    public final Object periodUid;

    public PeriodId(Object periodUid) {
        this.periodUid = periodUid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PeriodId && periodUid.equals(((PeriodId) other).periodUid);
    }

    @Override
    public int hashCode() {
        return periodUid.hashCode();
    }
}
