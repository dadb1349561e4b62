package unnamed;

import android.util.Pair;

import java.io.IOException;

/**
 * Delivers one load error to a listener when run. All arguments are fixed at construction.
 */
public final class EventDispatch implements Runnable {

    // 0: deliver to a listener directly, otherwise through an event holder
    public final int type;
    public final Object first;
    public final Object second;
    public final LoadEvent mediaSource;
    public final LoadData listener;
    public final IOException error;
    public final boolean wasCancelled;

    public EventDispatch(Object first, Object second, LoadEvent mediaSource,
                  LoadData listener, IOException error, boolean wasCancelled, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.mediaSource = mediaSource;
        this.listener = listener;
        this.error = error;
        this.wasCancelled = wasCancelled;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Type 0: first is the load info and second the listener. Window index and info
                // come from the load info.
                LoadEventInfo loadInfo = (LoadEventInfo) first;
                MediaSourceEventListener l = (MediaSourceEventListener) second;
                l.onLoadError(
                    loadInfo.windowIndex,
                    loadInfo.mediaPeriodId,
                    mediaSource,
                    listener,
                    error,
                    wasCancelled
                );
                break;
            }
            default: {
                // Other types: first is the event holder and second a Pair of base index and
                // window info. Wrong object types fail with ClassCastException.
                EventHolder eventHolder = (EventHolder) first;
                Pair segment = (Pair) second;
                Integer baseIx = (Integer) segment.first;
                MediaPeriodId w = (MediaPeriodId) segment.second;
                ((MediaSourceEventListener) eventHolder.target)
                    .onLoadError(baseIx, w, mediaSource, listener, error, wasCancelled);
                break;
            }
        }
    }

}
