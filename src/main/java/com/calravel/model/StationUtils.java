package com.calravel.model;

/**
 * State shared about the stations between the start gate and the main screen.
 */
public class StationUtils {

    /** Set when the station's streams changed; the main screen tells the listener once. */
    public static boolean isStreamsChanged;
}
