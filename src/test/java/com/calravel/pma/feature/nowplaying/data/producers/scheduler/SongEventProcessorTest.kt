/*
 * Tests how SongEventProcessor turns a station's song events into a schedule, and how
 * TimeParsers.iso8601 reads song times into local time. removeOld runs first and keeps only the
 * song that is playing now and the songs still to come. process then closes each open-ended song
 * at the next song's start and fills any gap with an event that holds no song. The parser test
 * takes the station's hour offset and turns stamps with or without their own offset into the
 * device's local time.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParsers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

class SongEventProcessorTest {

    /**
     * Builds a song event whose end defaults to LocalDateTime.MAX, so a song given only a start
     * stays open until process closes it at the next song's start.
     */
    private fun song(track: String, start: LocalDateTime, end: LocalDateTime = LocalDateTime.MAX) =
        SongEvent.Builder().start(start).end(end).value(SongInfo().apply { trackName = track }).build()

    @Test
    fun dailyPlaylistKeepsCurrentAndNextSongsEndingEachAtTheNextWithGapsAsNoSong() {
        val now = LocalDateTime.now()
        val events = Stream.of(
            song("later", now.plusMinutes(20)),
            song("over", now.minusMinutes(30), now.minusMinutes(25)),
            song("earlier", now.minusMinutes(20)),
            song("current", now.minusMinutes(5), now.plusMinutes(10)),
        )
        // "over" ended 25 minutes ago, and "earlier" started before "current", which is already
        // playing, so both drop. The rest come back ordered by start even though "later" was
        // passed first.
        val kept = SongEventProcessor.removeOld(events)
        assertEquals(listOf("current", "later"), kept.map { it.value.get().trackName })

        // "current" ends at +10 and "later" starts at +20, so process adds an event with no song
        // for +10 to +20, which makes three events.
        val schedule = SongEventProcessor.process(kept)
        assertEquals(3, schedule.size)
        assertFalse(schedule[1].value.isPresent)
        assertEquals(now.plusMinutes(10), schedule[1].startTime)
        assertEquals(now.plusMinutes(20), schedule[1].endTime)
        // The last song has no successor to close it, so it keeps its MAX end.
        assertEquals(LocalDateTime.MAX, schedule[2].endTime)

        // "a" has no end of its own, so process cuts it at b's start, three minutes on, even
        // though an open end overlaps b.
        val overlapping = SongEventProcessor.process(listOf(song("a", now), song("b", now.plusMinutes(3))))
        assertEquals(now.plusMinutes(3), overlapping[0].endTime)
    }

    @Test
    fun iso8601ReadsOffsetsAndTheStationOffsetIntoLocalTime() {
        // -5 is the station's offset in hours, and it is used for stamps that carry no offset of
        // their own; local converts a UTC wall time into the test machine's zone.
        val parser = TimeParsers.iso8601(-5)
        val local = { t: String -> LocalDateTime.parse(t).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
        // The stamp's own +02:00 wins, so 10:00 becomes 08:00 UTC; with no endTime the end is MAX.
        val withOffset = parser.parse(SongInfo().apply { startTime = "2024-05-01T10:00:00+02:00" })
        assertEquals(local("2024-05-01T08:00:00"), withOffset.start)
        assertEquals(LocalDateTime.MAX, withOffset.end)
        // The start is a bare time joined to playDate and read at the station's -5 hours, so 10:00
        // becomes 15:00 UTC. The offsetless end stamp shifts the same way, to 15:04:30.
        val stationTime = parser.parse(SongInfo().apply { playDate = "2024-05-01"; startTime = "10:00:00"; endTime = "2024-05-01T10:04:30" })
        assertEquals(local("2024-05-01T15:00:00"), stationTime.start)
        assertEquals(local("2024-05-01T15:04:30"), stationTime.end)
    }
}
