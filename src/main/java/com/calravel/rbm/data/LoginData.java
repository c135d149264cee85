/*
 * Holds a login result as three mutable properties: the content type, whether authentication
 * succeeded and the station id, defaulting to null, false and 0 until set.
 */
package com.calravel.rbm.data;

public class LoginData {

    private String contentType;
    private boolean authenticated;
    private int stationId;

    public boolean getAuthenticated() {
        return authenticated;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStationId() {
        return stationId;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }
}
