/*
 * Immutable tuning values for stream reading, connection retries, packet and read-buffer sizes,
 * and ExoPlayer buffering, produced through a mutable Builder. Each Builder field starts at the
 * matching class constant. build() copies every field into the final fields of a new Config, so
 * later setter calls on the same Builder leave an already built Config unchanged. The load control
 * is kept as a Supplier; the default one builds a new DefaultLoadControl on every get().
 */
package com.calravel.player;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;

import com.calravel.commons.lang.LangUtils;

import java.util.function.Supplier;

public class Config {

    /**
     * Default in milliseconds: 15000 ms is 15 seconds.
     */
    public static final long TIME_OF_READING_STREAM_TO_COUNT_IT_SUCCESS = 15000L;
    public static final long TIME_TO_WAIT_BEFORE_CONNECTION_RETRY = 3000L;
    public static final long MIN_DISTANCE_TO_LIVE = 2000L;

    public static final int PACKET_SIZE = LangUtils.units.KB(8);
    public static final int READ_BUFFER_SIZE = LangUtils.units.KB(2);

    public static final int MAX_RETRY_ATTEMPTS_COUNT = 5;

    public final long timeThresholdOfSuccessIndication;
    public final long timeToWaitBeforeConnectionRetry;
    public final long minDistanceToLive;
    public final int packetSize;
    public final int readBufferSize;
    public final int maxRetryAttemptsCount;
    public final Supplier<LoadControl> exoPlayerLoadControl;

    private Config(Config.Builder b) {
        this.timeThresholdOfSuccessIndication = b.timeThresholdOfSuccessIndication;
        this.timeToWaitBeforeConnectionRetry = b.timeToWaitBeforeConnectionRetry;
        this.minDistanceToLive = b.minDistanceToLive;
        this.packetSize = b.packetSize;
        this.readBufferSize = b.readBufferSize;
        this.maxRetryAttemptsCount = b.maxRetryAttemptsCount;
        this.exoPlayerLoadControl = b.exoPlayerLoadControl;
    }


    public static class Builder {
        /**
         * No setter exists for this supplier, so callers outside the package keep the default.
         */
        Supplier<LoadControl> exoPlayerLoadControl = Builder::defaultExoLoadControl;

        long timeThresholdOfSuccessIndication = TIME_OF_READING_STREAM_TO_COUNT_IT_SUCCESS;

        long timeToWaitBeforeConnectionRetry = TIME_TO_WAIT_BEFORE_CONNECTION_RETRY;

        long minDistanceToLive = MIN_DISTANCE_TO_LIVE;

        int packetSize = PACKET_SIZE;

        int readBufferSize = READ_BUFFER_SIZE;

        int maxRetryAttemptsCount = MAX_RETRY_ATTEMPTS_COUNT;

        /**
         * Takes an int although the field is a long, so values above Integer.MAX_VALUE
         * milliseconds (about 24.8 days) can't be passed here.
         */
        public void setTimeThresholdOfSuccessIndication(int millis) {
            this.timeThresholdOfSuccessIndication = millis;
        }

        /**
         * Same int-to-long widening as the setter above.
         */
        public void setTimeToWaitBeforeConnectionRetry(int millis) {
            this.timeToWaitBeforeConnectionRetry = millis;
        }

        public void setMinDistanceToLive(long millis) {
            this.minDistanceToLive = millis;
        }

        public void setPacketSize(int bytes) {
            this.packetSize = bytes;
        }

        public void setReadBufferSize(int bytes) {
            this.readBufferSize = bytes;
        }

        public void setMaxRetryAttemptsCount(int count) {
            this.maxRetryAttemptsCount = count;
        }

        public Config build() {
            return new Config(this);
        }

        /**
         * Arguments are minBufferMs, maxBufferMs, bufferForPlaybackMs and
         * bufferForPlaybackAfterRebufferMs. Min and max are both 50 s, so the loader aims to keep
         * 50 s buffered. Playback may start with 0 ms buffered, and resuming after a rebuffer
         * waits for 5 s.
         */
        public static DefaultLoadControl defaultExoLoadControl() {
            return new DefaultLoadControl.Builder().setBufferDurationsMs(
                    50000,
                    50000,
                    0,
                    5000
            ).build();
        }
    }
}
