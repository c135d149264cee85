package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import java.lang.reflect.Method

/**
 * Reads one song from a feed that tells what is on now: each mapped SongInfo field gets the value
 * found at its path. A response where no path holds a value gives no song.
 */
abstract class SnapshotBaseMapper<T>(map: MetadataMap) : Parser<T> {

    // Field names are SongInfo property names; an unknown name fails here, when the parser is made.
    private val setters: List<Pair<Method, List<String>>> = map.fields.keys.zip(map.paths) { field, path ->
        SongInfo::class.java.getMethod("set" + field.replaceFirstChar { it.uppercase() }, String::class.java) to path.split('.')
    }

    /**
     * Null means the path holds no value. That field is then left as SongInfo has it.
     */
    abstract fun findValue(data: T, path: List<String>): String?

    override fun parse(data: T): Stream<SongInfo> {
        val song = SongInfo()
        var found = false
        // The n-th field name is paired with the n-th path, so the two must stay in the same
        // order.
        for ((setter, path) in setters) {
            val value = findValue(data, path) ?: continue
            setter.invoke(song, value)
            found = true
        }
        // Fields that come back empty still count as found. Only a snapshot where every value is
        // null is dropped.
        return if (found) Stream.of(song) else Stream.empty()
    }
}
