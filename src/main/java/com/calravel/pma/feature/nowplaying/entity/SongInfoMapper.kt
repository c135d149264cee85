package com.calravel.pma.feature.nowplaying.entity

import com.calravel.pma.feature.nowplaying.data.SongInfo

/** A song's fields by their property names, the `%%name` names of the now-playing templates. */
object SongInfoMapper {

    @JvmStatic
    fun toMap(song: SongInfo): Map<String, String> = mapOf(
        "playDate" to song.playDate,
        "startTime" to song.startTime,
        "endTime" to song.endTime,
        "artistName" to song.artistName,
        "trackName" to song.trackName,
        "trackNumber" to song.trackNumber,
        "composerName" to song.composerName,
        "collectionName" to song.collectionName,
        "conductor" to song.conductor,
        "ensembles" to song.ensembles,
        "itunesUrl" to song.itunesUrl,
        "amazonUrl" to song.amazonUrl,
        "arkivUrl" to song.arkivUrl,
        "copyright" to song.copyright,
        "programName" to song.programName,
        "programPeriod" to song.programPeriod,
        "thumbnailUrl" to song.thumbnailUrl,
        "icecastArtistTrack" to song.icecastArtistTrack,
    )
}
