/*
 * Value type keyed only on periodUid; equals compares uids through Util.areEqual, and a null uid
 * hashes to 0.
 */
package unnamed;

/**
 * Identifies a media period by its period's uid; equal ids have equal uids.
 */
public final class MediaPeriodId {

    public final Object periodUid;

    public MediaPeriodId(Object periodUid) {
        this.periodUid = periodUid;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a MediaPeriodId, null included, is unequal.
        return o instanceof MediaPeriodId && Util.areEqual(periodUid, ((MediaPeriodId) o).periodUid);
    }

    @Override
    public int hashCode() {
        return periodUid == null ? 0 : periodUid.hashCode();
    }
}
