/*
 * Holds one immutable record of a playback move. It stores when the move happened, the timeline,
 * window, period and position before and after it, and the content position. Two snapshots are
 * equal only when all ten fields match, and hashCode mixes those same ten fields so equal
 * snapshots hash alike.
 */
package unnamed;

import java.util.Arrays;

public final class PlaybackSnapshot {

    public final long timeMs;
    public final Timeline oldTimeline;
    public final int oldWindowIndex;
    public final MediaPeriodId oldMediaPeriodId;
    public final long oldPositionMs;
    public final Timeline newTimeline;
    public final int newWindowIndex;
    public final MediaPeriodId newMediaPeriodId;
    public final long newPositionMs;
    public final long contentPositionMs;

    public PlaybackSnapshot(long timeMs, Timeline oldTimeline, int oldWindowIndex,
                            MediaPeriodId oldMediaPeriodId, long oldPositionMs, Timeline newTimeline,
                            int newWindowIndex, MediaPeriodId newMediaPeriodId, long newPositionMs,
                            long contentPositionMs) {
        this.timeMs = timeMs;
        this.oldTimeline = oldTimeline;
        this.oldWindowIndex = oldWindowIndex;
        this.oldMediaPeriodId = oldMediaPeriodId;
        this.oldPositionMs = oldPositionMs;
        this.newTimeline = newTimeline;
        this.newWindowIndex = newWindowIndex;
        this.newMediaPeriodId = newMediaPeriodId;
        this.newPositionMs = newPositionMs;
        this.contentPositionMs = contentPositionMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // The class is final, so comparing classes accepts exactly PlaybackSnapshot instances.
        if (getClass() != o.getClass()) return false;
        PlaybackSnapshot that = (PlaybackSnapshot) o;
        // Primitive fields are compared first; object fields go through
        // Util.areEqual.
        return timeMs == that.timeMs
                && oldWindowIndex == that.oldWindowIndex
                && oldPositionMs == that.oldPositionMs
                && newWindowIndex == that.newWindowIndex
                && newPositionMs == that.newPositionMs
                && contentPositionMs == that.contentPositionMs
                && Util.areEqual(oldTimeline, that.oldTimeline)
                && Util.areEqual(oldMediaPeriodId, that.oldMediaPeriodId)
                && Util.areEqual(newTimeline, that.newTimeline)
                && Util.areEqual(newMediaPeriodId, that.newMediaPeriodId);
    }

    @Override
    public final int hashCode() {
        // The primitive fields are boxed into the array, and Arrays.hashCode counts a null element
        // as 0, so null timelines or period ids still hash.
        return Arrays.hashCode(new Object[]{timeMs, oldTimeline, oldWindowIndex, oldMediaPeriodId,
            oldPositionMs, newTimeline, newWindowIndex, newMediaPeriodId, newPositionMs,
            contentPositionMs});
    }
}
