package com.calravel.pma.feature.player

import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo

/**
 * Reads the song from the ICY metadata of a live stream.
 */
object IcyMetadataHelper {

    private const val STREAM_TITLE = "StreamTitle"

    /**
     * A StreamTitle ("Artist - Track") is reported to the station's playlist; an empty one means
     * no song. Other keys (StreamUrl and the like) carry no song.
     */
    @JvmStatic
    fun searchSongInfo(key: String, value: String?, stationId: Int) {
        // The key is matched ignoring case, so "streamtitle" counts as well.
        if (!STREAM_TITLE.equals(key, ignoreCase = true)) return
        val title = value.orEmpty().trim()
        // A null or whitespace-only title is still reported, as null, rather than skipped.
        PlaylistDatasource.addSong(stationId, if (title.isEmpty()) null else SongInfo().apply { icecastArtistTrack = title })
    }
}
