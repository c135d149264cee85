/*
 * Holds a field-to-path mapping for song metadata, and lets the shared leading part of its paths
 * be found and stripped. Paths are kept as an array in the same order as the fields were inserted,
 * so index i of paths belongs to the i-th field. findRootPath picks a dotted root. removeRootPath
 * returns a new map with that root cut from every path, but it keeps the fields map as it is, so
 * after that call paths no longer equal fields.values.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import com.calravel.commons.lang.Strings
import java.util.NoSuchElementException

class MetadataMap(
    val fields: Map<String, String>,
    val paths: Array<String>
) {

    /**
     * Reads a station's display-live-stream-mapping: "field=path" pairs separated by commas,
     * semicolons or line breaks, e.g. "artistName=song.artist, trackName=song.title". Each field
     * is a SongInfo property; paths follow [fields] in order.
     */
    constructor(mapping: String) : this(parse(mapping))

    /**
     * The string constructor comes through here, and the parsed map is a LinkedHashMap, so paths
     * keep the order in which the pairs were written.
     */
    private constructor(fields: Map<String, String>) : this(fields, fields.values.toTypedArray())

    fun findRootPath(): String? {
        val minPath = Strings.prefix(paths)
        // The prefix is cut back to its last dot so that only whole segments remain: a prefix of
        // "song.t" gives "song", while a prefix with no dot, or a null prefix, gives null.
        return minPath?.lastIndexOf('.')?.let {
            if (it >= 0) minPath.substring(0, it) else null
        }
    }

    fun removeRootPath(rootPath: String): MetadataMap {
        val newLength = paths.size
        val rootPathCount = rootPath.length
        val newPaths = Array(newLength) { "" }

        for (i in 0 until newLength) {
            val path = paths[i]
            if (!path.startsWith(rootPath)) {
                throw NoSuchElementException("Can't remove rootPath '$rootPath' from '$path'")
            }
            // For root "song" and path "song.artist" the rest is ".artist", which yields "artist";
            // a path equal to the root, or one like "songs.x" that only shares characters, is
            // rejected below.
            val value = path.substring(rootPathCount)
            if (value.isEmpty() || value[0] != '.') {
                throw IllegalArgumentException("rootPath '$rootPath' is not path for '$path'")
            }
            newPaths[i] = value.substring(1)
        }

        return MetadataMap(fields, newPaths)
    }

    companion object {
        const val START_TIME = "startTime"
        const val PLAY_DATE = "playDate"
        const val END_TIME = "endTime"

        private fun parse(mapping: String): Map<String, String> =
            mapping.split(',', ';', '\n').filter { it.isNotBlank() }.associateTo(LinkedHashMap()) {
                // Limit 2 splits only at the first '=', so a path may itself contain '='; a piece
                // without '=' fails require with IllegalArgumentException.
                val pair = it.split('=', limit = 2)
                require(pair.size == 2) { "Not a field=path pair: '$it'" }
                pair[0].trim() to pair[1].trim()
            }
    }
}
