package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.calravel.pra.common.DateTimeInterval
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.TemporalAccessor

object TimeParsers {

    /**
     * For feeds that tell only what is on now: the song runs from now for the given duration,
     * whatever times it carries.
     */
    @JvmStatic
    fun durationFromNow(duration: Duration): TimeParser = TimeParser {
        // The song's own times and playDate are ignored.
        val now = LocalDateTime.now()
        DateTimeInterval(now, now.plus(duration))
    }

    /**
     * ISO-8601 start and end times ("2024-05-01T10:00:00-05:00"). A time without an offset is the
     * station's, utcOffsetHours from UTC; a time without a date ("10:00:00") takes the song's
     * playDate. A song without an end time runs until further notice.
     */
    @JvmStatic
    fun iso8601(utcOffsetHours: Int): TimeParser {
        // ZoneOffset.ofHours throws for offsets outside -18 to +18, when the parser is made.
        val offset = ZoneOffset.ofHours(utcOffsetHours)
        return TimeParser { song ->
            val start = toLocal(song.startTime, song.playDate, offset)
            // A blank end gives LocalDateTime.MAX; process() cuts it at the next song's start.
            val end = if (song.endTime.isBlank()) LocalDateTime.MAX else toLocal(song.endTime, song.playDate, offset)
            DateTimeInterval(start, end)
        }
    }

    private fun toLocal(time: String, playDate: String, offset: ZoneOffset): LocalDateTime {
        // playDate is prefixed only to a time without 'T': "D" and "10:00:00" give "DT10:00:00".
        // Without a playDate, a time alone fails to parse.
        val text = time.trim().let { if (it.contains('T') || playDate.isBlank()) it else "${playDate.trim()}T$it" }
        // A time with an offset or zone is read as zoned; one without falls back to local and
        // takes the station's offset.
        val parsed: TemporalAccessor = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime.FROM, LocalDateTime.FROM)
        val zoned = if (parsed is ZonedDateTime) parsed else (parsed as LocalDateTime).atZone(offset)
        // Shown in the device's zone: 10:00 at offset -5 is 15:00 on a device at UTC.
        return zoned.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    }
}
