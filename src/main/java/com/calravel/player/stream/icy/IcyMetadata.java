package com.calravel.player.stream.icy;

import java.util.Map;

/**
 * One ICY metadata block as its fields, e.g. StreamTitle → "Artist - Title", in stream order.
 */
public class IcyMetadata {

    /**
     * Keys are kept as sent. A key that appears twice holds its last value.
     */
    public final Map<String, String> data;

    public IcyMetadata(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "IcyMetadata" + data;
    }
}
