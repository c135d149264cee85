package com.calravel.pma.feature.player.interactor

import com.calravel.App
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.player.Player

/**
 * The second line of the live playback notification, under the song's title: the artist of the
 * station's most recent song, else the program on air; null with no station.
 */
fun GetSubtitleForLiveMediaPlaybackNotification(player: Player): String? {
    val station = player.station ?: return null
    val artist = NowPlayingService.getMostRecentSongOrNull(station)?.artistName
    // An empty artist counts as none and falls back to the program name. App.ctx() must be set
    // here, or this throws.
    return if (!artist.isNullOrEmpty()) artist else App.ctx()!!.nowPlaying().programName.value
}
