package com.calravel.exception;

/**
 * The user's login could not be made or used.
 */
public class LoginException extends Exception {
    /**
     * A checked exception, so callers must handle or declare it.
     */
    public LoginException(String message) {
        super(message);
    }
}
