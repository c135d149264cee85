package com.calravel.pma.feature.nowplaying.data

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.annimon.stream.Optional
import com.calravel.App
import com.calravel.commons.android.app.BaseApp
import com.calravel.commons.func.Tuple2
import com.calravel.pma.feature.nowplaying.data.artwork.searchForImage
import com.calravel.rbm.data.ElementOverlay
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.threeten.bp.Instant

/**
 * The songs heard on each station, as the now-playing producers report them. A null entry means
 * that no song was playing from then on. Every change is announced with the local broadcast
 * [UPDATE_PLAYLIST_BROADCAST].
 */
object PlaylistDatasource {

    /**
     * Sent as a local broadcast, so only this app receives it.
     */
    const val UPDATE_PLAYLIST_BROADCAST = "com.calravel.updateplaylistbroadcast"

    /** Boolean extra of the broadcast: true when the playlist itself changed. */
    const val EXTRA_PLAYLIST_CHANGED = "playlistChanged"

    private const val TAG = "PlaylistDatasource"
    /**
     * Past 50 entries, the oldest one is dropped.
     */
    private const val MAX_SIZE = 50

    /**
     * Synchronized lists: reading more than one element at a time needs the list's own lock, as
     * getMostRecentSong and addSong hold it.
     */
    private val playlists = ConcurrentHashMap<Int, MutableList<SongInfo?>>()
    /**
     * Renewed on every report, even an unchanged song; isPlaylistSongDataActual reads its time.
     */
    private val lastUpdates = ConcurrentHashMap<Int, Tuple2<Instant, SongInfo?>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The station's playlist, oldest first. */
    @JvmStatic
    fun getPlaylist(stationId: Int): MutableList<SongInfo?> =
        playlists.getOrPut(stationId) { Collections.synchronizedList(ArrayList()) }

    /** When a producer last reported to the station's playlist, and the song it reported. */
    @JvmStatic
    fun getPlaylistLastUpdate(stationId: Int): Optional<Tuple2<Instant, SongInfo?>> =
        Optional.ofNullable(lastUpdates[stationId])

    /**
     * Under the list's lock, so addSong can't change the list between the empty check and the
     * read.
     */
    @JvmStatic
    fun getMostRecentSong(stationId: Int): SongInfo? = synchronized(getPlaylist(stationId)) {
        getPlaylist(stationId).lastOrNull()
    }

    /** True while the last report is younger than NpService.THRESHOLD. */
    @JvmStatic
    fun isPlaylistSongDataActual(stationId: Int): Boolean =
        lastUpdates[stationId]?.get1()?.plus(NpService.THRESHOLD.get())?.isAfter(Instant.now()) == true

    /**
     * Reports the song now on the air, null for none. The same song again only renews the time
     * of the last update; a new song is added, announced, and its artwork looked up.
     */
    @JvmStatic
    fun addSong(stationId: Int, song: SongInfo?) {
        val playlist = getPlaylist(stationId)
        val added = synchronized(playlist) {
            // A null entry goes in only after a song, so the list never starts with null or holds
            // two in a row; a song equal to the last one is never repeated.
            val changed = if (song == null) playlist.isNotEmpty() && playlist.last() != null
            else playlist.isEmpty() || playlist.last() != song
            if (changed) {
                playlist.add(song)
                // Songs go in one at a time, so removing one entry keeps the size at 50 at most.
                if (playlist.size > MAX_SIZE) playlist.removeAt(0)
            }
            changed
        }
        // Stamped for every report, whether or not the playlist changed.
        lastUpdates[stationId] = Tuple2(Instant.now(), song)
        if (!added) return

        // Announced at once; the artwork search below announces a second time.
        announce(stationId, song)
        val station = findStation(stationId)
        if (song != null && station != null) {
            // The artwork search goes to the network; the song is announced again once it has it.
            Single.fromCallable { searchForImage(song, station) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ announce(stationId, it) }, { Log.w(TAG, "Artwork search failed", it) })
        }
    }

    /** Tells the listeners of [UPDATE_PLAYLIST_BROADCAST] to refresh. */
    @JvmStatic
    fun sendBroadcast(playlistChanged: Boolean) {
        // EXTRA_PLAYLIST_CHANGED tells listeners whether the list itself changed.
        BaseApp.getInstance().sendLocalBroadcast(
            Intent(UPDATE_PLAYLIST_BROADCAST).putExtra(EXTRA_PLAYLIST_CHANGED, playlistChanged)
        )
    }

    private fun announce(stationId: Int, song: SongInfo?) {
        sendBroadcast(true)
        // Posted to the main looper, so reports from any thread update the notification there.
        mainHandler.post { updateNotification(stationId, song) }
    }

    private fun findStation(stationId: Int): Station? {
        val player = App.getAudioService()
        // Only the playing or the selected station is found; for any other, no artwork search
        // runs.
        return listOf(player.getCurrentlyPlayingStation(), player.getStation()).firstOrNull { it?.id == stationId }
    }
}

/**
 * The thumbnail overlay of the station's playlist layout: the image shown for songs without
 * artwork of their own. Null when the station has none.
 */
fun getPlaylistThumbnailElementOverlayOptional(station: Station): ElementOverlay? =
    station.stationLayouts
        .filter { StationLayout.STATION_LAYOUT_TYPE_PLAYLIST.equals(it.layoutType, ignoreCase = true) }
        .flatMap { it.elementOverlays }
        .firstOrNull { it.isTypeThumbnail }
