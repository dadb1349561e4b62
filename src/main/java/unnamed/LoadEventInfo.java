/*
 * Fans each load event out to listeners. Every method loops over the same list in order on the
 * calling thread, adding the fixed window index and period id to the event data it was given.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

/**
 * Sends load events to every listener with this dispatcher's window index and period id.
 */
public final class LoadEventInfo {

    /**
     * Held by reference, so the list's current contents at each call decide who is notified.
     */
    public final List<MediaSourceEventListener> listeners;
    public final int windowIndex;
    public final MediaPeriodId mediaPeriodId;

    public LoadEventInfo(List<MediaSourceEventListener> listeners, int windowIndex, MediaPeriodId mediaPeriodId) {
        this.listeners = listeners;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }

    public void loadStarted(LoadData loadData) {
        // A listener that throws stops delivery to the listeners after it.
        for (MediaSourceEventListener listener : listeners) {
            listener.onLoadStarted(windowIndex, mediaPeriodId, loadData);
        }
    }

    public void loadCompleted(LoadEvent loadEvent, LoadData loadData) {
        for (MediaSourceEventListener listener : listeners) {
            listener.onLoadCompleted(windowIndex, mediaPeriodId, loadEvent, loadData);
        }
    }

    public void loadCancelled(LoadData loadData) {
        for (MediaSourceEventListener listener : listeners) {
            listener.onLoadCancelled(windowIndex, mediaPeriodId, loadData);
        }
    }

    public void loadError(LoadEvent loadEvent, LoadData loadData, IOException error, boolean wasCancelled) {
        for (MediaSourceEventListener listener : listeners) {
            // Errors go through an EventDispatch built per listener with a trailing 0; run is
            // called directly, so delivery happens in this thread before the next listener.
            new EventDispatch(this, listener, loadEvent, loadData, error, wasCancelled, 0).run();
        }
    }

    public void loadProgress(LoadEvent loadEvent, LoadData loadData) {
        for (MediaSourceEventListener listener : listeners) {
            listener.onLoadProgress(windowIndex, mediaPeriodId, loadEvent, loadData);
        }
    }

    public void loadRetry(LoadEvent loadEvent, LoadData loadData) {
        for (MediaSourceEventListener listener : listeners) {
            listener.onLoadRetry(windowIndex, mediaPeriodId, loadEvent, loadData);
        }
    }
}
