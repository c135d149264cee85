package com.calravel.rbm;

/**
 * The user's login to the station API.
 */
public class Credentials {
    public final String username;
    public final String password;

    /**
     * Sent by RequestInterceptor as Basic auth on every signed request.
     */
    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
