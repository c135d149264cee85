package com.calravel.player.live;

import android.os.SystemClock;

import java.util.function.Consumer;

/**
 * Maps the bytes read from a live stream to time, packet by packet, in a TimelineMap. A stream has
 * no timestamps, so the bitrate is measured from the data rate once the connection's first burst is
 * over (MEASURE_AFTER_MS from the first byte, for MEASURE_FOR_MS); until then packets are kept
 * with unknown time, and when the bitrate is found they get their time from it and
 * onDurationFound is called.
 */
public class TimelineCalculator {

    /**
     * Past the opening burst, which would overstate the rate.
     */
    static final long MEASURE_AFTER_MS = 1000;
    static final long MEASURE_FOR_MS = 2000;

    private final int ringBufferSize;
    private final int packetSize;
    private final Consumer<Float> onDurationFound;
    private final TimelineMap timelineMap;

    private int pendingBytes;
    private long firstByteTime;
    private long measureStartTime;
    private long measuredBytes;
    /* bits per second; 0 while unknown */
    private float bitrate;

    public TimelineCalculator(int ringBufferSize, int packetSize, Consumer<Float> onDurationFound) {
        this.ringBufferSize = ringBufferSize;
        this.packetSize = packetSize;
        this.onDurationFound = onDurationFound;
        this.timelineMap = new TimelineMap(ringBufferSize, packetSize);
        // Sets the starting state: nothing buffered and the bitrate unknown.
        reset();
    }

    public synchronized void reset() {
        timelineMap.reset();
        pendingBytes = 0;
        firstByteTime = 0;
        measureStartTime = 0;
        measuredBytes = 0;
        bitrate = 0;
    }

    public void onBytesTransferred(int bytes) {
        boolean found;
        synchronized (this) {
            // A count of zero or less is ignored and doesn't start the clock.
            if (bytes <= 0) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A time of 0 means no byte has come yet.
            if (firstByteTime == 0) {
                firstByteTime = now;
            }
            pendingBytes += bytes;
            // Bytes add up until they reach a whole packet. A large read becomes one bigger
            // packet, not several.
            if (pendingBytes < packetSize) {
                return;
            }
            // The whole pending count becomes one packet, and the remainder starts again at zero.
            found = addPacket(pendingBytes, now);
            pendingBytes = 0;
        }
        // The callback runs outside the lock, so it can call back into this object without
        // waiting.
        if (found) {
            onDurationFound.accept(bitrate);
        }
    }

    /* returns true when this packet let the bitrate be found */
    private boolean addPacket(int bytes, long now) {
        if (bitrate > 0) {
            // Time per packet fits an int: 8 KB at 128 kbit/s is 512 ms.
            timelineMap.addLast(bytes, (int) TimelineMap.ms(bytes, bitrate));
            return false;
        }
        timelineMap.addLast(bytes, TimelineMap.Packet.TIME_UNKNOWN);
        // Packets from the first second are stored but not measured.
        if (now - firstByteTime < MEASURE_AFTER_MS) {
            return false;
        }
        // The packet that opens the measuring window isn't counted; only the bytes after it are.
        if (measureStartTime == 0) {
            measureStartTime = now;
            return false;
        }
        measuredBytes += bytes;
        if (now - measureStartTime < MEASURE_FOR_MS) {
            return false;
        }
        // For example, 32000 bytes over 2000 ms give 128000 bit/s.
        bitrate = TimelineMap.bps(measuredBytes, now - measureStartTime);
        // Packets stored with unknown time now get their times from this bitrate.
        timelineMap.recalculateTime((long) bitrate);
        return true;
    }

    /**
     * Bytes back from the write position to the point distanceMs behind the live edge (the end of
     * the last whole packet, pendingBytes behind the write position); 0 while the bitrate is
     * unknown.
     */
    public synchronized int calcOffsetForShift(long distanceMs) {
        if (bitrate <= 0) {
            return 0;
        }
        // For example, 5000 ms at 128000 bit/s is 80000 bytes, plus the bytes of the unfinished
        // packet.
        long bytes = (long) Math.ceil(distanceMs * bitrate / 8000F) + pendingBytes;
        // Capped at the ring buffer's size, since no older data is kept.
        return (int) Math.min(bytes, ringBufferSize);
    }

    /**
     * Time that the whole ring buffer holds, -1 while unknown.
     */
    public synchronized long getApproximatedBufferTime() {
        return bitrate <= 0 ? -1 : timelineMap.getBufferTimeEstimate();
    }

    /**
     * Time of the data buffered so far, 0 while unknown.
     */
    public synchronized long getTimelineTime() {
        return timelineMap.getTime();
    }
}
