package com.calravel.rbm;

/**
 * The station API refused the user's credentials (HTTP 401).
 */
public class AuthenticationException extends Exception {
    /**
     * Checked, so callers have to handle a refused login apart from other failures.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
