package com.calravel.commons.android.app;

/**
 * Receives, on the main thread, the result of a call run in the background by AsyncTaskWrapper.
 */
public interface RequestListener<R> {
    /**
     * Exactly one of the two runs for each proxied call.
     */
    void onRequestSuccess(R result);

    void onRequestFailure(RequestException requestException);
}
