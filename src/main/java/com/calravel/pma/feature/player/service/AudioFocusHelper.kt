package com.calravel.pma.feature.player.service

import android.content.Context
import android.media.AudioManager
import com.calravel.App

/**
 * Holds the audio focus while the app plays. Losing it for good pauses playback; losing it for a
 * while (a call, a navigation prompt) pauses the local player and plays on when the focus comes
 * back.
 */
class AudioFocusHelper(private val app: App) : AudioManager.OnAudioFocusChangeListener {

    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set only when a transient loss paused audio that was playing. Gaining focus again then
     * resumes only what the loss stopped, never what the listener paused.
     */
    private var pausedByFocusLoss = false

    @Suppress("DEPRECATION")
    fun request() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    @Suppress("DEPRECATION")
    fun cancel() {
        // Cleared so that a focus gain arriving after cancel doesn't restart playback.
        pausedByFocusLoss = false
        audioManager.abandonAudioFocus(this)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        val player = app.player()
        when (focusChange) {
            // A permanent loss leaves pausedByFocusLoss unset, so a later gain doesn't resume
            // playback.
            AudioManager.AUDIOFOCUS_LOSS -> player.pause()
            // A duckable loss also pauses rather than lowering the volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                if (player.isPlaying) {
                    player.underlyingLocalPlayer.setPlayWhenReady(false)
                    pausedByFocusLoss = true
                }
            AudioManager.AUDIOFOCUS_GAIN -> if (pausedByFocusLoss) {
                pausedByFocusLoss = false
                player.underlyingLocalPlayer.setPlayWhenReady(true)
            }
        }
    }
}
