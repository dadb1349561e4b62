/*
 * Lets a background thread answer a call: each method posts the matching call on the wrapped
 * result to a main-looper handler and returns at once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each answer to the wrapped result on the main thread.
 */
public final class MainThreadResult implements MethodResult {
    public final MethodResult result;
    /**
     * One handler runs its posts in order, so answers arrive in the order they were given.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadResult(MethodResult result) {
        this.result = result;
    }

    @Override
    public void success(final Object value) {
        handler.post(() -> result.success(value));
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(() -> result.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(result::notImplemented);
    }
}
