package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import org.threeten.bp.LocalDateTime

/**
 * Turns parsed song events into a schedule that the EventScheduler can play.
 */
object SongEventProcessor {

    /**
     * Sorts the events by start and drops those that are over: the ones that have ended, and the
     * ones followed by a later song that has already started.
     */
    @JvmStatic
    fun removeOld(events: Stream<SongEvent>): List<SongEvent> {
        val now = LocalDateTime.now()
        // Events ending exactly now count as over. Sorting comes after the filter, so only live
        // events are sorted.
        val sorted = events.toList().filter { it.endTime.isAfter(now) }.sortedBy { it.startTime }
        // The last event that has started is the one on now; any earlier started one has been
        // replaced by it.
        val current = sorted.indexOfLast { !it.startTime.isAfter(now) }
        // Example: starts 9:00, 9:30 and 10:00 with now 9:45 keep 9:30 and 10:00. With none
        // started (-1), or only the first (0), all are kept.
        return if (current > 0) sorted.subList(current, sorted.size) else sorted
    }

    /**
     * A song ends no later than the next one starts; a gap between two songs is filled with "no
     * song". Events are expected sorted by start, as [removeOld] leaves them.
     */
    @JvmStatic
    fun process(events: List<SongEvent>): List<SongEvent> {
        val result = ArrayList<SongEvent>(events.size)
        for ((i, event) in events.withIndex()) {
            val next = events.getOrNull(i + 1)
            // No overlap with the next song: kept as it is; the last event always is.
            if (next == null || !event.endTime.isAfter(next.startTime)) {
                result.add(event)
                // Example: a song ending 10:03 with the next at 10:05 gets "no song" from 10:03 to
                // 10:05.
                if (next != null && event.endTime.isBefore(next.startTime)) {
                    result.add(nosongAfter(event).withEndTime(next.startTime))
                }
            } else {
                // Overlap: a song to 10:05 with the next at 10:04 is cut to end at 10:04.
                result.add(event.withEndTime(next.startTime))
            }
        }
        return result
    }

    /** "No song" from the end of the given event on. */
    @JvmStatic
    fun nosongAfter(event: SongEvent): SongEvent = SongEvent.Builder().start(event.endTime).build()
}
