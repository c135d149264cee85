/*
 * Builds a fresh map on each call with fourteen fixed entries, in the order listed; a template
 * name that is not among these keys finds no entry.
 */
package com.calravel.pma.feature.nowplaying.entity

import com.calravel.pma.feature.nowplaying.data.SongInfo

/** A song's fields by the names that now-playing templates use after %%. */
object SongInfoMapper {
    /**
     * Static, so Java callers reach it as SongInfoMapper.toMap.
     */
    @JvmStatic
    fun toMap(song: SongInfo): Map<String, String> = mapOf(
        "playDate" to song.playDate, "startTime" to song.startTime, "endTime" to song.endTime,
        "artistName" to song.artistName, "trackName" to song.trackName, "trackNumber" to song.trackNumber,
        "composerName" to song.composerName, "collectionName" to song.collectionName, "conductor" to song.conductor,
        "ensembles" to song.ensembles, "copyright" to song.copyright, "programName" to song.programName,
        "programPeriod" to song.programPeriod, "thumbnailUrl" to song.thumbnailUrl
    )
}
