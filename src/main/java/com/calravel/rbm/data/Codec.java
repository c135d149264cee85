package com.calravel.rbm.data;

/**
 * Media type of a stream or a program, written by name in the station API; BLOCKED marks a
 * schedule slot whose program may not be played.
 */
public enum Codec {
    /**
     * Names are what the station API sees, so renaming a constant changes the value sent.
     */
    MP3,
    AAC,
    HLS,
    AUDIO,
    VIDEO,
    /**
     * A schedule marker, not a playable media type.
     */
    BLOCKED
}
