package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.SongInfo

/**
 * Reads the songs out of one now-playing feed response.
 */
interface Parser<T> {
    /**
     * One response may give several songs, or none.
     */
    fun parse(data: T): Stream<SongInfo>
}
