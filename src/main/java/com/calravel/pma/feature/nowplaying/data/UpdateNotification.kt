package com.calravel.pma.feature.nowplaying.data

import com.google.common.base.Strings
import com.calravel.App
import com.calravel.pma.feature.player.interactor.GetSubtitleForLiveMediaPlaybackNotification

private const val TAG = "Notification/Update"

/**
 * Updates the playback notification for the given station if it is the one currently
 * paused or playing: with the song's track name and thumbnail in live mode, otherwise
 * with the station's playlist thumbnail only.
 */
fun updateNotification(stationId: Int, song: SongInfo?) {
  val player = App.getAudioService()
  val app = App.ctx()
  val notification = app.notification()
  val station = player.station ?: return

  // Ignores updates for other stations and while the player is neither paused nor playing.
  if (station.id != stationId || !player.isPaused && !player.isPlaying) return

  if (song != null && player.isLiveMode) {
    notification.update(
      title = song.trackName,
      description = GetSubtitleForLiveMediaPlaybackNotification(player),
      imageUrl = Strings.nullToEmpty(song.thumbnailUrl),
      isPlaying = player.isPlaying
    )
  } else {
    // Outside live mode, or with no song, title and description are cleared and the playlist
    // thumbnail, or an empty string, is used.
    notification.update(
      title = "",
      description = "",
      imageUrl = getPlaylistThumbnailElementOverlayOptional(station)?.value ?: "",
      isPlaying = null
    )
  }
}
