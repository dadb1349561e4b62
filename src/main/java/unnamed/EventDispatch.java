/*
 * Delivers one load error to a MediaSourceEventListener when run, passing the load event, load
 * data, exception and cancellation flag captured at construction. The type chooses how first and
 * second are read. Type 0 gives the window index and period id in a LoadEventInfo plus the
 * listener itself. Every other type gives an event holder whose target is the listener, plus a
 * pair holding the window index and period id.
 */
package unnamed;

import android.util.Pair;

import java.io.IOException;

public final class EventDispatch implements Runnable {

    // 0: deliver to a listener directly, otherwise through an event holder
    public final int type;
    public final Object first;
    public final Object second;
    public final LoadEvent loadEvent;
    public final LoadData loadData;
    public final IOException error;
    public final boolean wasCancelled;

    public EventDispatch(Object first, Object second, LoadEvent loadEvent,
                  LoadData loadData, IOException error, boolean wasCancelled, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.loadEvent = loadEvent;
        this.loadData = loadData;
        this.error = error;
        this.wasCancelled = wasCancelled;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // For type 0, first must be a LoadEventInfo and second the listener; otherwise the
                // casts throw ClassCastException.
                LoadEventInfo loadInfo = (LoadEventInfo) first;
                MediaSourceEventListener listener = (MediaSourceEventListener) second;
                listener.onLoadError(
                    loadInfo.windowIndex,
                    loadInfo.mediaPeriodId,
                    loadEvent,
                    loadData,
                    error,
                    wasCancelled
                );
                break;
            }
            default: {
                // Other types: first is the event holder and second a Pair of window index and
                // period id. Wrong object types fail with ClassCastException.
                EventHolder eventHolder = (EventHolder) first;
                Pair windowAndPeriod = (Pair) second;
                Integer windowIndex = (Integer) windowAndPeriod.first;
                MediaPeriodId mediaPeriodId = (MediaPeriodId) windowAndPeriod.second;
                ((MediaSourceEventListener) eventHolder.target)
                    .onLoadError(windowIndex, mediaPeriodId, loadEvent, loadData, error, wasCancelled);
                break;
            }
        }
    }

}
