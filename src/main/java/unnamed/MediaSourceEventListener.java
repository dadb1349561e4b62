/*
 * Callbacks for a load's start, progress, retry, completion, cancellation and error; LoadEventInfo
 * calls each one on every listener with its window index and period id.
 */
package unnamed;

import java.io.IOException;

/**
 * Receives a media source's load events, each with the window index and period id it belongs to.
 */
public interface MediaSourceEventListener {
    /**
     * Start and cancel carry no LoadEvent, only the LoadData.
     */
    void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadData loadData);

    void onLoadCancelled(int windowIndex, MediaPeriodId mediaPeriodId, LoadData loadData);

    void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData,
                     IOException error, boolean wasCancelled);

    void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData);

    void onLoadProgress(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData);

    void onLoadRetry(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData);
}
