package com.calravel.player.live;

import android.util.Log;

import androidx.collection.CircularArray;

import com.calravel.commons.lang.LangUtils;

/**
 * Ring buffer to control byte and time of data transferred
 */
class TimelineMap {

    private static final String TAG = TimelineMap.class.getSimpleName();

    private final int bufferSize;

    private final CircularArray<Packet> packets;

    private int byteCount = 0;

    private long time = 0;

    /**
     * @param bufferSize playback buffer
     * @param averageBitrate  first value is used to size the ring
     */
    TimelineMap(int bufferSize, int... averageBitrate) {
        // The first bitrate sets the ring size as buffer size divided by bitrate, e.g. 64000 /
        // 16000 gives 4, and at least 1 (the ring grows as packets come); without it the ring
        // starts at 10.
        int ringSize = LangUtils.isNotEmpty(averageBitrate)
            ? Math.max(bufferSize / averageBitrate[0], 1)
            : 10;
        this.bufferSize = bufferSize;
        packets = new CircularArray<>(ringSize);
    }

    /**
     * Adds data packet to the buffer, dropping packets from the tail
     * while the total buffer size is exceeded
     */
    void addLast(int bytes, int time) {
        Packet oldLast = null;
        // Packets are dropped while the total is already over the limit, before the new bytes are
        // counted, so the total can go past the limit until the next call.
        while (byteCount > bufferSize) {
            oldLast = packets.popFirst();
            byteCount -= oldLast.bytes;
            if (oldLast.time > 0) {
                this.time -= oldLast.time;
            }
        }
        byteCount += bytes;
        // Unknown time, -1, is not added to the running total.
        if (time > 0) {
            this.time += time;
        }
        // A dropped packet is reused for the new entry to save an allocation.
        if (oldLast == null) {
            oldLast = new Packet();
        }
        packets.addLast(oldLast.init(bytes, time));
    }

    /**
     * For storages that doesn't provide piece time
     * we simply assume that average bitrate was a median bitrate for whole piece.
     *
     * @return the recalculated total time
     */
    long recalculateTime(long averageBitrate) {
        Log.d(TAG, "----------- replace downloaded timestamps ---------");
        Log.d(TAG, "average bitrate : " + averageBitrate);
        int packetCount = packets.size();
        int downloaded = 0;
        int totalByteSize = 0;
        for (int i = 0; i < packetCount; i++) {
            Packet p = packets.get(i);
            Log.d(TAG, i + ": " + p);
            if (p.time == Packet.TIME_UNKNOWN) {
                downloaded++;
                totalByteSize += p.bytes;
                // Time is derived from bytes: 2000 bytes at 16000 bps gives 2000 * 8000 / 16000 =
                // 1000 ms.
                p.time = Math.round(p.bytes * 8000F / averageBitrate);
                this.time += p.time;
            }
            Log.d(TAG, i + ": " + p);
        }
        Log.d(TAG, "----------- summary ---------");
        Log.d(TAG, "unspecified time packed: " + downloaded);

        long totalByteDuration = ms(totalByteSize, averageBitrate);
        Log.d(TAG, "average downloaded duration : " + totalByteDuration);
        Log.d(TAG, "average piece duration: " + (downloaded == 0 ? 0 : (int) (totalByteDuration / downloaded)));
        Log.d(TAG, "total downloaded bytes: " + totalByteSize);
        Log.d(TAG, "----------- replaced ---------");

        return time;
    }

    /**
     * Clears the map, leaving a single zero packet
     */
    public void reset() {
        packets.clear();
        // The zero packet keeps the ring from being empty after a reset.
        packets.addFirst(new Packet().init(0, 0)); // zero packet
        byteCount = 0;
        time = 0;
    }


    /**
     * @return time estimate for buffered data
     */
    public long getBufferTimeEstimate() {
        // Scales the known time up to a full buffer: 30000 ms over 32000 of 64000 bytes gives
        // 60000 ms.
        return byteCount == 0 ? 0: this.time * bufferSize / byteCount;
    }

    public int size() {
        return packets.size();
    }

    public Packet get(int index) {
        return packets.get(index);
    }

    public static float bps(long bytes, long ms) {
        // Bytes and milliseconds to bits per second: 2000 bytes in 1000 ms gives 16000.
        return bytes * 8000F / ms;
    }

    public static long ms(long bytes, float bps) {
        return (long) (bytes * 8000F / bps);
    }

    public long getTime() {
        return time;
    }

    /**
     * Filled packet with data amount delivered
     */
    static class Packet {

        public static final int TIME_UNKNOWN = -1;
        int bytes;
        int time;

        Packet init(int bytes, int time) {
            LangUtils.require(bytes >= 0, "bytes should be non-negative");
            LangUtils.require(time >= 0 || time == TIME_UNKNOWN, "time should be either non-negative or TIME_UNKNOWN");
            this.bytes = bytes;
            // Negative time is allowed only as TIME_UNKNOWN, which recalculateTime fills in later.
            this.time = time; // in ms
            return this;
        }

        @Override
        public String toString() {
            return "Packet[" + bytes + "b," + time + "ms]";
        }
    }
}
