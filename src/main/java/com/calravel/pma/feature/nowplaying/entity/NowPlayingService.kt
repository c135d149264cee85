package com.calravel.pma.feature.nowplaying.entity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import androidx.core.os.HandlerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.annimon.stream.Optional
import com.google.common.base.Strings
import com.calravel.App
import com.calravel.R
import com.calravel.commons.android.app.BaseApp
import com.calravel.commons.android.app.Ctx
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.getPlaylistThumbnailElementOverlayOptional
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.SgRewind
import com.calravel.rbm.data.ElementOverlay
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.service.ProgramDataProvider
import io.reactivex.rxjava3.disposables.Disposable

/**
 * This class is intended to contain business logic responsible for determining live NowPlaying panel
 * content, and some related common code shared between schedule view and live view.
 *
 *
 * Responsible for:
 *  * delivering program title NowPlaying change data to the live view NowPlaying panel
 *  * running a timer to get updated NowPlaying data
 *  * delivering current program data for a station
 *
 *
 */
class NowPlayingService(app: BaseApp) {
    @JvmField
    val programName: MutableLiveData<String?> = object : MutableLiveData<String?>() {}.apply {
        // Both observers are attached for the lifetime of this instance with observeForever and
        // are never removed here.
        observeForever(SmallListUpdater)
        observeForever(NotificationUpdater)
    }

    /**
     * Cache to keep valid program name for particular station id.
     */
    internal val programNameCache = SparseArray<String>()

    @JvmField
    val currentSong: MutableLiveData<SongInfo?> = MutableLiveData<SongInfo?>()

    /**
     * Current program of the live station, loaded when the program panel is disabled.
     */
    @JvmField
    var currentLiveProgram: Program? = null

    private var programRequest: Disposable? = null

    private var receiver: BroadcastReceiver? = null

    private val handler = Handler(Looper.getMainLooper())

    init {
        // The playlist broadcast receiver exists only when the program panel is enabled. Otherwise
        // receiver stays null and release skips unregistering.
        if (isProgramPanelEnabled(app)) {
            val updPlaylistBroadcastReceiver: BroadcastReceiver = UpdPlaylistBroadcastReceiver()
            receiver = updPlaylistBroadcastReceiver
            app.registerLocalReceiver(updPlaylistBroadcastReceiver, PlaylistDatasource.UPDATE_PLAYLIST_BROADCAST)
        }
    }

    /**
     * Starts the timer for next iteration of updating current live view NowPlaying data and restarts the chain.
     */
    fun startTimer() {
        scheduleNextProgramNameUpdate()
    }

    /**
     * Stops the timer of updating current live view NowPlaying data. Look at [startTimer]
     */
    fun stopTimer() {
        //Stop updating currently playing program name.
        handler.removeCallbacksAndMessages(this)
    }

    /**
     * To be run asynchronously from main thread.
     */
    internal fun updateNowPlayingTextAsync() {
        // Rescheduling comes first so the 500 ms chain keeps running even when this pass returns
        // early (no live station) or leaves the name unchanged.
        scheduleNextProgramNameUpdate() // to keep a chain going

        val app = App.ctx()!!
        val player = App.getAudioService()
        if (player.isOnDemandMode()) {
            val segment = player.getSegment()
            if (segment != null) programName.setValue(segment.title)
        } else {
            val station = identifyLiveStation() ?: return

            val name: String?
            if (isProgramPanelEnabled(app)) {
                val songInfo = PlaylistDatasource.getMostRecentSong(station.id)
                name = songInfo?.programName
            } else {
                currentLiveProgram = loadCurrentProgramInBg(station)
                // Falls back to "..." both when no program is available yet and when the program
                // has no title, so the panel never shows an empty name in this mode.
                name = if (currentLiveProgram != null) currentLiveProgram!!.title ?: "..." else "..."
            }
            // Setting only on change avoids waking both observers every 500 ms. SmallListUpdater
            // would ignore a repeat, but NotificationUpdater would rebuild the notification.
            if (name != programName.getValue()) {
                programName.setValue(name)
            }
        }
    }

    /**
     * This is supposed to be called once after [com.calravel.pma.feature.player.AudioService] is created.
     *
     * @param audioService
     */
    fun onAudioServiceCreated(audioService: Player) {
        audioService.addCallback(object : Player.Callback {
            override fun onSwitchToLive(station: Station) {
                updateNowPlayingTextAsync()
            }

            override fun onSwitchToOnDemand(segment: Segment) {
                programName.setValue(segment.title)

                // On-demand titles come from the segment itself, so periodic polling stops here.
                // Switching back to live calls updateNowPlayingTextAsync, which restarts the
                // chain.
                stopTimer()
            }
        })
    }

    /**
     * Unregisters the playlist receiver and stops the timer.
     */
    fun release() {
        receiver?.let { App.ctx()!!.unregisterLocalReceiver(it) }

        stopTimer()
    }

    private fun scheduleNextProgramNameUpdate() {
        // All posts use this instance as the token, so stopTimer's
        // removeCallbacksAndMessages(this) cancels every pending update, and a chain started twice
        // still stops with one call.
        HandlerCompat.postDelayed(handler, { this.updateNowPlayingTextAsync() }, this@NowPlayingService, 500)
    }

    inner class UpdPlaylistBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceiveUpdatePlaylistBroadcast()
        }
    }

    /**
     * Called from the playlist broadcast receiver, which is registered only when the program panel
     * is enabled.
     */
    fun onReceiveUpdatePlaylistBroadcast() {
        val station = App.getAudioService().getStation()
        // Both values are read up front. The current song is updated whatever the mode, but the
        // program name changes only in live mode.
        val isLive = App.getAudioService().isLiveMode()

        if (station == null) {
            Log.d("NowPlayingService", "Station is null, skipping update Now Playing from Playlist")
            return
        }

        val songInfo = PlaylistDatasource.getMostRecentSong(station.id)

        if (songInfo == null) {
            if (isLive) {
                // An empty string rather than null, so SmallListUpdater, which ignores null, still
                // sees a change and broadcasts the playlist refresh.
                programName.setValue("")
            }
        } else {
            currentSong.setValue(songInfo)
            if (isLive) {
                programName.setValue(songInfo.programName)
            }
        }
    }


    companion object {
        @JvmStatic
        fun identifyLiveStation(): Station? {
            val player = App.getAudioService()
            // The playing station is preferred only while live playback is started, since the
            // selected station can differ from what is actually being heard.
            return if (player.isLiveMode() && player.isStarted() && player.getCurrentlyPlayingStation() != null) {
                player.getCurrentlyPlayingStation()
            } else {
                // Otherwise fall back to the station selected in the player
                player.getStation()
            }
        }

        /**
         * Program panel is enabled/disabled via the useLiveStreamForNowPlaying boolean resource
         *
         * @return true if enabled
         */
        @Deprecated("use {@link #isProgramPanelEnabled(Context)}", replaceWith = ReplaceWith("isProgramPanelEnabled(Ctx.get())", "com.calravel.pma.feature.nowplaying.entity.NowPlayingService.Companion.isProgramPanelEnabled", "com.calravel.commons.android.app.Ctx"))
        @JvmStatic
        fun isProgramPanelEnabled(): Boolean {
            return isProgramPanelEnabled(Ctx.get())
        }

        @JvmStatic
        fun isProgramPanelEnabled(ctx: Context): Boolean {
            // Read from resources on every call, so the result follows the resource qualifiers of
            // the given context.
            return ctx.resources.getBoolean(R.bool.useLiveStreamForNowPlaying)
        }

        @JvmStatic
        fun isScheduleViewShowing(): Boolean {
            return !isProgramPanelEnabled()
        }

        val playingSong: Optional<SongInfo?>
            get() {
                val station = App.getAudioService().getStation()
                return if (station == null) Optional.empty() else getMostRecentSong(station)
            }

        @Deprecated("Uses java API", replaceWith = ReplaceWith("Optional.ofNullable(getMostRecentSongOrNull(station))", "com.annimon.stream.Optional", "com.calravel.pma.feature.nowplaying.entity.NowPlayingService.Companion.getMostRecentSongOrNull"))
        fun getMostRecentSong(station: Station): Optional<SongInfo?> {
            return Optional.ofNullable(getMostRecentSongOrNull(station))
        }

        fun getMostRecentSongOrNull(station: Station): SongInfo? {
            val stationId = station.id
            // Throws if the station has no display live stream format.
            val npDataFormat = station.displayLiveStreamFormat!!
            // Snapshot and ICY formats describe only the current moment, so a stale playlist gives
            // null here instead of an outdated song. Other formats always read the most recent
            // song.
            return if ((npDataFormat.isSnapshot() || npDataFormat === NpDataFormat.ICY_METADATA) // snapshot and ICY data
            // are only used when the playlist is actual
                && !PlaylistDatasource.isPlaylistSongDataActual(stationId)) null
            else PlaylistDatasource.getMostRecentSong(stationId)
        }

        fun loadCurrentProgram(station: Station): Program? {
            return ProgramDataProvider.getCurrentProgram(station)
        }

        /**
         * May return null while the program is still being loaded. The next timer pass picks it
         * up.
         */
        fun loadCurrentProgramInBg(station: Station): Program? {
            return ProgramDataProvider.getCurrentProgramOrLoadInBg(station)
        }
    }

    private object SmallListUpdater : Observer<String?> {
        var oldValue: String? = null

        /**
         * Null values are skipped without updating oldValue, so a null followed by the same name
         * sends no broadcast.
         */
        override fun onChanged(name: String?) {
            if (name == null) return
            if (name != oldValue) {
                PlaylistDatasource.sendBroadcast(false)
            }
            oldValue = name
        }
    }

    private object NotificationUpdater : Observer<String?> {
        override fun onChanged(programName: String?) {
            val player = App.getAudioService()
            val station = player.getStation() ?: return
            val stationId = station.id
            // The notification is updated only while playing, or while a rewind skip is seeking,
            // and only when the station has no playlist. In every other case this observer does
            // nothing.
            if ((player.isPlaying() || player.getSgRewindSkipStatus() != null && SgRewind.seeking)
                && PlaylistDatasource.getPlaylist(stationId).isEmpty()
            ) {
                // Without a playlist, the notification shows the program name
                val text = programName ?: ""
                val name = station.name
                Log.d("NotificationHelper", "PlayerControl")
                val overlay: ElementOverlay? = getPlaylistThumbnailElementOverlayOptional(station)
                // A missing overlay gives a null thumbnail, while an overlay with a null value
                // gives an empty string.
                val thumbnail = if (overlay != null) Strings.nullToEmpty(overlay.value) else null
                App.ctx()!!.notification().update(name, text, thumbnail, null)
            }
        }
    }
}
