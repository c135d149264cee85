package com.calravel.pma.feature.player.service

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.Player
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's media session: media buttons, headsets and the notification's controls reach the
 * player through it, and it tells the system whether the player plays, pauses or stands still.
 */
@Singleton
class MediaSessionHelper @Inject constructor(
    @ApplicationContext context: Context,
    private val player: Player,
) {

    private val session = MediaSession(context, "Player")

    val sessionToken: MediaSession.Token get() = session.sessionToken

    init {
        // Media buttons and the notification act on the player directly through these.
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = player.play()
            override fun onPause() = player.pause()
            override fun onStop() = player.stop()
            override fun onSkipToNext() = player.skipToNext()
            override fun onSkipToPrevious() = player.skipToPrevious()
        })
        // Keeps the session's state in step with every change of the player's state.
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                publish(state, playWhenReady)
            }
        })
        // A stopped state is published before activating, so the session never becomes active with
        // no state.
        publish(SbtPlayer.PlaybackState.IDLE, false)
        // Activated last: once active, the system routes media buttons to it.
        session.isActive = true
    }

    private fun publish(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
        val sessionState = when (state) {
            SbtPlayer.PlaybackState.PREPARING -> PlaybackState.STATE_BUFFERING
            // Ready without playWhenReady counts as paused. The when covers every PlaybackState,
            // so a new one must be mapped here to compile.
            SbtPlayer.PlaybackState.READY -> if (playWhenReady) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
            SbtPlayer.PlaybackState.IDLE, SbtPlayer.PlaybackState.ENDED -> PlaybackState.STATE_STOPPED
        }
        // Every action is offered in every state. No position is reported; the speed is 1.
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(sessionState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build())
    }
}
