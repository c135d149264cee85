package com.calravel.pma.feature.messagerecording.interactor

import com.calravel.App
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder

/**
 * Pauses the app's audio while [voiceRecorder] records, so the message doesn't take in the radio;
 * [onPaused] runs when it paused something.
 */
class EnsurePlayerPauseWhenRecordingUseCase(
    private val voiceRecorder: VoiceRecorder,
    private val onPaused: () -> Unit,
) {
    operator fun invoke() {
        // Without an audio service there is nothing to pause, and onPaused doesn't run.
        val player = App.getAudioService() ?: return
        // Only a player set to play is paused, so onPaused runs only when audio actually stopped.
        if (voiceRecorder.state == VoiceRecorder.State.RECORDING && player.isPlayWhenReady) {
            player.pause()
            onPaused()
        }
    }
}
