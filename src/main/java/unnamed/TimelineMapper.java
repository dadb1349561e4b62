/*
 * Supplies the default, pass-through mapping between child and parent sources. Both dispatchers
 * are built with the same fresh listener list, so an event sent through either reaches the same
 * listeners.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Maps a child source's window indexes, period ids and media times onto its parent's; identity
 * here, a composite overrides them. Both dispatchers deliver to one list of listeners.
 */
public class TimelineMapper {

    public final LoadEventInfo eventDispatcher;
    public final LoadEventInfo drmEventDispatcher;

    public TimelineMapper() {
        ArrayList<MediaSourceEventListener> listeners = new ArrayList<>();
        eventDispatcher = new LoadEventInfo(listeners, 0, null);
        drmEventDispatcher = new LoadEventInfo(listeners, 0, null);
    }

    // Null means the child period has no counterpart in the parent.
    public MediaPeriodId mapPeriodId(Object childId, MediaPeriodId mediaPeriodId) {
        // Returned unchanged, so the default never reports a period as missing.
        return mediaPeriodId;
    }

    public int mapWindowIndex(int windowIndex, Object childId) {
        // Identity: window 3 stays window 3.
        return windowIndex;
    }

    public long mapMediaTime(long mediaTimeMs, Object childId) {
        return mediaTimeMs;
    }
}
