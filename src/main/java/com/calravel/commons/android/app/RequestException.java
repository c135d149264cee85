package com.calravel.commons.android.app;

/**
 * A background call run by AsyncTaskWrapper threw; the cause is what it threw.
 */
public class RequestException extends Exception {
    /**
     * getCause gives what the target threw, already out of reflection's wrapper.
     */
    public RequestException(Throwable cause) {
        super(cause);
    }
}
