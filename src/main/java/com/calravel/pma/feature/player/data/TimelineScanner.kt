package com.calravel.pma.feature.player.data

import android.os.Handler
import android.os.Looper
import com.calravel.pma.feature.player.Player
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Polls the player's timeline on the main thread while it has listeners, and tells each listener
 * the position, the duration and the buffered part, with what changed since the previous poll.
 */
internal class TimelineScanner(private val player: PlayerImpl) {

    private val listeners: MutableCollection<Player.OnTimelineChangeListener> = CopyOnWriteArrayList()
    /**
     * Listeners are always called on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var lastCurrent = UNKNOWN
    private var lastMax = UNKNOWN
    private var lastAvail = UNKNOWN

    private val scan = object : Runnable {
        override fun run() {
            val current = player.getPosition()
            val max = player.getDuration()
            val avail = player.bufferDuration
            for (l in listeners) {
                // Each value is flagged as changed against the previous poll. After a reset,
                // UNKNOWN (Long.MIN_VALUE) makes every value count as changed, unless the value
                // itself is Long.MIN_VALUE.
                l.onTimelineChanged(current, current != lastCurrent, max, max != lastMax, avail, avail != lastAvail)
            }
            lastCurrent = current
            lastMax = max
            lastAvail = avail
            // Reposts itself only while running, so stopping ends the loop after the current run
            // at most.
            if (running) handler.postDelayed(this, PERIOD_MS)
        }
    }

    fun getListeners(): MutableCollection<Player.OnTimelineChangeListener> = listeners

    /**
     * Starts polling when there are listeners and it isn't running, and stops it when there are
     * none. The next poll reports every value as changed, so a listener that joins gets them all.
     */
    fun ensureWorkingState() {
        // This reset happens on every call, even when polling neither starts nor stops, so each
        // add or remove makes the next poll report every value.
        lastCurrent = UNKNOWN
        lastMax = UNKNOWN
        lastAvail = UNKNOWN
        if (listeners.isNotEmpty() && !running) {
            running = true
            // The first poll runs at once rather than after PERIOD_MS.
            handler.post(scan)
        } else if (listeners.isEmpty() && running) {
            running = false
            handler.removeCallbacks(scan)
        }
    }

    private companion object {
        const val PERIOD_MS = 1000L
        const val UNKNOWN = Long.MIN_VALUE
    }
}
