/*
 * Tracks the player's position, in milliseconds, within the buffered live timeline as a distance
 * behind the newest data. The duration comes from TimelineCalculator, and while playing the
 * position is that duration minus distanceToLive, so it advances as the buffer grows. While paused
 * the position is held in pausePosition. Once the ring buffer is full, pausePosition is lowered by
 * real time, because the oldest data is being overwritten. liveEdgeSafeGap is fixed when the
 * duration is first estimated and serves as the minimum distance to live.
 */
package com.calravel.player.live;

import android.os.SystemClock;

import com.calravel.commons.lang.MathUtils;
import com.calravel.player.Config;

public class PositionCalculator {

    private static final String TAG = "PositionCalculator";

    private static final long DISTANCE_TO_LIVE_INITIAL = 0;
    private static final long PAUSE_UPDATE_TIME_INITIAL = 0;
    private static final long PAUSE_POSITION_INITIAL = 0;
    private static final long LIVE_EDGE_SAFE_GAP_INITIAL = 0;

    private final Config config;
    private final RingBuffer ringBuffer;
    private final TimelineCalculator timelineCalculator;

    private boolean pauseMode = false;
    private long pauseUpdateTime = PAUSE_UPDATE_TIME_INITIAL;
    private long pausePosition = PAUSE_POSITION_INITIAL;
    private long distanceToLive = DISTANCE_TO_LIVE_INITIAL;
    /**
     * The minimum distance kept from live, also subtracted from the reported buffer sizes.
     * LiveStreamReader's package can read it.
     */
    long liveEdgeSafeGap = LIVE_EDGE_SAFE_GAP_INITIAL;
    /**
     * Set by LiveStreamReader at the start of each connection attempt; 0 means buffering has not
     * started.
     */
    long bufferingStartTime;
    private long playerStartTime;

    public PositionCalculator(Config config, RingBuffer ringBuffer, TimelineCalculator timelineCalculator) {
        this.config = config;
        this.ringBuffer = ringBuffer;
        this.timelineCalculator = timelineCalculator;
    }

    public long getDuration() {
        return getTimelineTimeDuration();
    }

    public long getPosition() {
        return pauseMode ? pausePosition() : actualPosition();
    }

    public long getApproximatedBufferSizeMs() {
        long bufferTime = timelineCalculator.getApproximatedBufferTime();
        // -1 means the timeline calculator has no estimate yet.
        if (bufferTime == -1) {
            return 0; // Default to zero when unknown
        }
        return bufferTime - liveEdgeSafeGap;
    }

    public int getBufferPercentage() {
        if (bufferingStartTime == 0) {
            return 0;
        }
        long bufferDuration = SystemClock.elapsedRealtime() - bufferingStartTime;
        // Elapsed buffering time is compared against minDistanceToLive plus 200 ms.
        return MathUtils.percentage(bufferDuration, config.minDistanceToLive + 200L);
    }

    /**
     * Returns estimated duration of the buffer content. But is only an **estimation**!
     */
    public long getBufferDuration() {
        long duration = getDuration();
        if (duration == -1) {
            return 0;
        }
        return duration - liveEdgeSafeGap;
    }

    /**
     * With a duration of 60000 and a gap of 5000, a position of 58000 gives max(2000, 5000) =
     * 5000. A position of -100 counts as 0 and gives 60000.
     */
    public long updateDistanceToLive(long currentPosition) {
        // Clamped so the position never gets closer to live than the safe gap.
        // A position before the start of the buffer counts as its start.
        distanceToLive = Math.max(getDuration() - Math.max(currentPosition, 0), liveEdgeSafeGap);
        // While paused the paused position follows it, so a later play resumes there.
        if (pauseMode) {
            pausePosition = actualPosition();
        }
        return distanceToLive;
    }

    /**
     * Runs when the timeline first estimates a duration. The gap is the buffered time not yet
     * covered since the player started, but at least minDistanceToLive. An 8000 ms duration with
     * the player started 2000 ms ago gives 6000. If onPlayerStart was never called, timeSinceStart
     * is the whole uptime and the gap falls back to minDistanceToLive.
     */
    public void doInitialSetupWhenWeEstimateBufferDuration() {
        long timeSinceStart = SystemClock.elapsedRealtime() - playerStartTime;
        long durationTime = getTimelineTimeDuration();
        long safeGap = Math.max(durationTime - timeSinceStart, config.minDistanceToLive);

        liveEdgeSafeGap = safeGap;
        distanceToLive = safeGap;
    }

    public void onPlayerStart() {
        playerStartTime = SystemClock.elapsedRealtime();
    }

    public void enterPauseMode() {
        pauseMode = true;
        // Cleared so the first position read after pausing subtracts no time.
        pauseUpdateTime = PAUSE_UPDATE_TIME_INITIAL;
        pausePosition = actualPosition();
    }

    private long actualPosition() {
        return getDuration() - distanceToLive;
    }

    private long pausePosition() {
        // Before the buffer is full the paused position stays put. Once it is full, each read
        // lowers it.
        return isBufferFilled() ? decreasePausePosition() : pausePosition;
    }

    private boolean isBufferFilled() {
        return ringBuffer.isFull();
    }

    private long getTimelineTimeDuration() {
        return timelineCalculator.getTimelineTime();
    }

    /**
     * Subtracts the time since the last read, with a floor of 0; once at 0 it stays there.
     */
    private long decreasePausePosition() {
        long localPosition = this.pausePosition;
        long decreasedPosition = 0;
        if (localPosition > 0) {
            long elapsedTime = elapsedInPauseTime();
            decreasedPosition = elapsedTime <= localPosition
                    ? localPosition - elapsedTime
                    : 0;

            this.pausePosition = decreasedPosition;
        }
        return decreasedPosition;
    }

    /**
     * The first call after a pause returns 0 and records the time. Later calls measure from the
     * previous call, so time is counted between position reads. Reads at 10000 and 10500 ms give 0
     * and then 500.
     */
    private long elapsedInPauseTime() {
        long currentTime = SystemClock.elapsedRealtime();

        long elapsed;
        if (pauseUpdateTime != PAUSE_UPDATE_TIME_INITIAL) {
            elapsed = currentTime - pauseUpdateTime;
        } else {
            elapsed = 0;
        }

        pauseUpdateTime = currentTime;

        return elapsed;
    }

    public void exitPauseMode() {
        // Only the flag changes. The position again comes from duration minus distanceToLive, so
        // resuming where the pause left off relies on updateDistanceToLive having been called
        // while paused.
        pauseMode = false;
    }

    public long getDistanceToLive() {
        return distanceToLive;
    }

    public void reset() {
        pauseMode = false;
        pauseUpdateTime = PAUSE_UPDATE_TIME_INITIAL;
        pausePosition = PAUSE_POSITION_INITIAL;
        distanceToLive = DISTANCE_TO_LIVE_INITIAL;
        liveEdgeSafeGap = LIVE_EDGE_SAFE_GAP_INITIAL;
        playerStartTime = 0;
    }

}
