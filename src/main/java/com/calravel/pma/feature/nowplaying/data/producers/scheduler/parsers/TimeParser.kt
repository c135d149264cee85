package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pra.common.DateTimeInterval

/**
 * Tells when a parsed song is on the air, in the device's local time.
 */
fun interface TimeParser {
    /**
     * Used by toEvent to give each parsed song its interval.
     */
    fun parse(song: SongInfo): DateTimeInterval
}
