package com.calravel.pma.feature.player

import android.net.Uri
import com.calravel.App
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtMediaSources
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.service.StationsCacheService

/**
 * SG Rewind: rewinding a live station whose stream is a StreamGuys SGrewind HLS playlist. The
 * stream server keeps the recent past; a shift of N seconds plays its timeshift playlist
 * (playlist_dvr_timeshift-N-depth.m3u8) in place of the live one. While such a station plays live,
 * the seek bar covers the server's window of DEPTH_SECONDS, with the live edge at its end, and
 * seeks and skips here move the shift instead of the local player.
 */
class SgRewind internal constructor(
    @Suppress("unused") private val app: App,
    private val player: PlayerImpl,
    @Suppress("unused") private val stationsCacheService: StationsCacheService,
) {

    /** Which skips the current shift allows: back while not at the window's start, forward while shifted. */
    enum class SkipStatus { NONE, PREV, NEXT, PREV_AND_NEXT }

    /** The live playlist url while an SGrewind station plays live, else null. */
    private var liveUrl: String? = null
    /**
     * Seconds behind the live edge, from 0 to DEPTH_SECONDS; 0 plays the live playlist.
     */
    private var shiftSeconds = 0

    init {
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                // A shifted stream that is ready but not playing was paused by the user.
                pausedByUser = liveUrl != null && shiftSeconds > 0 &&
                    state == SbtPlayer.PlaybackState.READY && !playWhenReady
            }
        })
    }

    /**
     * Live mode is checked each time as well, so SG Rewind steps aside once the player leaves live
     * mode, even while liveUrl is still set.
     */
    private val active: Boolean get() = liveUrl != null && player.isLiveMode()

    fun onPlayerPlayLive() {
        // A live stream that isn't an SGrewind playlist leaves liveUrl null, which turns SG Rewind
        // off.
        liveUrl = player.getStream()?.url?.takeIf { isSgRewindUrl(it) }
        // Every new live start begins at the live edge.
        changeShift(0)
    }

    fun onPlayerStop() {
        liveUrl = null
        pausedByUser = false
        changeShift(0)
    }

    /** Seeks to posMs on the window's timeline; false when SG Rewind doesn't handle the station. */
    fun seek(posMs: Long): Boolean {
        if (!active) return false
        // The position is measured from the window's start, so the shift is its distance from the
        // end. posMs 3,570,000 gives (3,600,000 - 3,570,000) / 1000 = 30 s. Seeks past either end
        // are clamped to 0..3600, and partial seconds are dropped.
        val shift = ((DEPTH_MS - posMs) / 1000).coerceIn(0, DEPTH_SECONDS.toLong()).toInt()
        playShifted(shift)
        return true
    }

    /**
     * Adds the delta to the current position. At a shift of 30, deltaMs -10,000 gives position
     * 3,560,000, which is a shift of 40.
     */
    fun seekRelative(deltaMs: Long): Boolean = active && seek(DEPTH_MS - shiftSeconds * 1000L + deltaMs)

    /**
     * The live edge is at DEPTH_MS, and each second of shift moves the position one second back
     * toward 0.
     */
    val position: Long? get() = if (active) DEPTH_MS - shiftSeconds * 1000L else null

    val bufferDuration: Long? get() = if (active) DEPTH_MS else null

    val duration: Long? get() = if (active) DEPTH_MS else null

    val sgRewindSkipStatus: SkipStatus
        get() = when {
            !active -> SkipStatus.NONE
            // At live only a skip back is possible; at the window's start only a skip forward.
            shiftSeconds == 0 -> SkipStatus.PREV
            shiftSeconds >= DEPTH_SECONDS -> SkipStatus.NEXT
            else -> SkipStatus.PREV_AND_NEXT
        }

    fun onPlayerPlaySgRewindNext() {
        // Moves forward by SKIP_SECONDS and stops at live: a shift of 20 goes to 0.
        if (active && shiftSeconds > 0) playShifted((shiftSeconds - SKIP_SECONDS).coerceAtLeast(0))
    }

    fun onPlayerPlaySgRewindPrev() {
        // Moves back by SKIP_SECONDS and stops at the window's start: a shift of 3590 goes to
        // 3600.
        if (active && shiftSeconds < DEPTH_SECONDS) playShifted((shiftSeconds + SKIP_SECONDS).coerceAtMost(DEPTH_SECONDS))
    }

    /** Plays the stream shifted by the given seconds (0: the live playlist) on the local player. */
    private fun playShifted(shift: Int) {
        val live = liveUrl ?: return
        // Set before the new item is prepared, so the state changes of the switch fall within the
        // seek.
        seeking = true
        // The shift is recorded, and listeners told, before the stream switches.
        changeShift(shift)
        val url = if (shift == 0) live else timeshiftUrl(live, shift)
        // Every shift, live included, plays as a one-item on demand source on the local player.
        val item = SbtMediaItem(originalUri = Uri.parse(url), contentType = SbtMediaSource.ContentType.ITEM_ON_DEMAND)
        player.playerLocal.prepare(SbtMediaSources.of(listOf(item)))
        player.playerLocal.setPlayWhenReady(true)
    }

    private fun changeShift(shift: Int) {
        // Listeners hear only real changes; setting the same shift again is silent.
        if (shift == shiftSeconds) return
        shiftSeconds = shift
        player.onSgRewindShiftChanged(shift)
    }

    companion object {
        const val DEPTH_SECONDS = 3600
        private const val DEPTH_MS = DEPTH_SECONDS * 1000L
        private const val SKIP_SECONDS = 30

        /** True from a seek until the shifted stream is ready again. */
        @JvmField
        var seeking = false

        /** True while a rewound stream is paused by the user. */
        @JvmField
        var pausedByUser = false

        @JvmStatic
        fun setSeeking(seeking: Boolean) {
            this.seeking = seeking
        }

        /** An SGrewind HLS playlist: a .m3u8 under an /sgrewind/ path. */
        internal fun isSgRewindUrl(url: String): Boolean {
            val path = Uri.parse(url).path ?: return false
            // Only the path is checked, so a query string after .m3u8 doesn't matter.
            return path.contains("/sgrewind/") && path.endsWith(".m3u8")
        }

        /** The live playlist's sibling that starts shift seconds ago with the window before it. */
        internal fun timeshiftUrl(liveUrl: String, shift: Int): String {
            val uri = Uri.parse(liveUrl)
            val segments = uri.pathSegments
            // Keeps the live url's host, directory and query and swaps only the file name. A shift
            // of 30 names playlist_dvr_timeshift-30-3570.m3u8, whose depth is the rest of the
            // window.
            val path = (segments.dropLast(1) + "playlist_dvr_timeshift-$shift-${DEPTH_SECONDS - shift}.m3u8")
                .joinToString("/", prefix = "/")
            return uri.buildUpon().path(path).build().toString()
        }
    }
}
