package com.calravel.rbm;

/**
 * The station API turned a request down with an error text, such as "Login has already been taken".
 */
public class RbmRequestErrorException extends Exception {
    public RbmRequestErrorException(String errorText) {
        super(errorText);
    }

    /** Whether the server's error text contains the given text. */
    public boolean contains(String text) {
        // False when there is no message, so a null error text matches nothing.
        return getMessage() != null && getMessage().contains(text);
    }
}
