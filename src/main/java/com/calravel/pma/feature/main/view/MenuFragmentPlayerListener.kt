package com.calravel.pma.feature.main.view

import com.calravel.App
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.Player

/**
 * Listens player events for now-playing program info update.
 */
class MenuFragmentPlayerListener internal constructor() : Player.Callback {
    /**
     * Update now-playing info for live-stream playback.
     */
    override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
        // Only a ready player that is about to play triggers an update; pausing or buffering
        // leaves the info as is.
        if (state === SbtPlayer.PlaybackState.READY && playWhenReady) {
            // Non-live playback is ignored, since the now-playing program name applies to the live
            // stream.
            if (App.getAudioService().isLiveMode) {
                // Live stream is playing. Update now-playing info views.
                val app = App.ctx()!!
                MenuFragment.updateNowPlayingLive(app.nowPlaying().programName.value)
            }
        }
    }
}
