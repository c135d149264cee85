package com.calravel.player.live;

class Utils {

    /* ExoPlayer reads the live stream from the ring buffer, so the uri only names the item */
    static final String FAKE_URI = "sbt://live";

    static final int RING_BUFFER_PACKETS = 1024;

    /**
     * A whole number of packets: 1024 packets of 8 KB make an 8 MB buffer, about 8 minutes of a
     * 128 kbit/s stream.
     */
    static int calcRingBufferSize(int packetSize) {
        // packetSize must stay under 2 MiB (2097152 bytes), or 1024 times it overflows an int.
        return RING_BUFFER_PACKETS * packetSize;
    }
}
