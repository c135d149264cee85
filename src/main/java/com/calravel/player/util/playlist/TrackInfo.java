/*
 * Holds one playlist entry as a java.net.URL, checked when created.
 */
package com.calravel.player.util.playlist;

import java.net.MalformedURLException;
import java.net.URL;

public class TrackInfo {

    public final URL url;

    private TrackInfo(URL url) {
        this.url = url;
    }

    /**
     * Throws MalformedURLException when the protocol is missing or unknown.
     */
    public static TrackInfo create(String url) throws MalformedURLException {
        return new TrackInfo(new URL(url));
    }

    @Override
    public String toString() {
        return "TrackInfo{" + url + "}";
    }
}
