/*
 * Drives a seek bar from player state, publishing positions in whole seconds, side texts and an
 * enabled, paused or disabled state through LiveData. startListen attaches a timeline listener and
 * playback callbacks, then replays the current playback state; stopListen detaches both. Playback
 * state changes route to goPlay, goPause or goStop, which set the scale, and timeline updates then
 * refresh positions and the remaining-time text. sgRewindSeekingFlag lives in the companion
 * object, so all instances share it; rewind shift changes set it, and goPlay in live mode or an
 * error clears it.
 */
package com.calravel.pma.feature.player.presenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayerException
import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.SgRewind
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pma.feature.player.interactor.CanSeekCurrentLiveContentUseCase
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.Seconds.Companion.asMillisToSeconds
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.Seconds.Companion.toMillis
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.jvm.JvmInline
import kotlinx.coroutines.launch

@HiltViewModel
class SeekBarViewModel @Inject constructor(
    private val player: Player,
    channelIdRepo: SelectedChannelIdRepo,
    configRepo: ConfigurationRepo
) : ViewModel() {

    /**
     * Whether the timeline listener should be attached; goPlay and onPlayerIdleOrEnded check it
     * before registering or unregistering.
     */
    private var listenToTimelineChange = false

    val seekBarState = MutableLiveData<SeekBarState>()
    val seekCurrentPos = MutableLiveData<Seconds>()
    val seekMaxPos = MutableLiveData<Seconds>()
    val seekAvailablePos = MutableLiveData<Seconds>()
    val rightText = MutableLiveData<CharSequence?>()
    val leftText = MutableLiveData<CharSequence?>()
    val seekTextColor = MutableLiveData<Int>()

    /**
     * Receives millisecond values, each with a changed flag; only changed values are republished,
     * and the remaining time is recomputed when the current or available position changed.
     */
    private val onTimelineChangeListener = Player.OnTimelineChangeListener { currentPos, currentPosChanged,
                                                                             maxPos, maxPosChanged,
                                                                             availPos, availPosChanged ->
        if (CanSeekCurrentLiveContentUseCase.isPlayingHls(player)){
            // HLS streams get a fixed placeholder scale
            seekCurrentPos.value = Seconds(1)
            seekMaxPos.value = Seconds(1)
            seekAvailablePos.value = Seconds(1)
            leftText.value = null
            // fmtRightText(0) gives the live label in live mode, otherwise the formatted zero.
            rightText.value = fmtRightText(0)
        } else {

            if (currentPosChanged) {
                seekCurrentPos.value = currentPos.asMillisToSeconds()
            }
            if (maxPosChanged) {
                seekMaxPos.value = maxPos.asMillisToSeconds()
            }
            if (availPosChanged) {
                seekAvailablePos.value = availPos.asMillisToSeconds()
            }
            if (availPosChanged || currentPosChanged) {
                var remainingTime: Long
                if (player.isLiveMode) {
                    // In live mode the gap is measured from the available position, so being
                    // within 5000 ms of it shows the live label.
                    remainingTime = currentPos - availPos
                } else {

                    if (player.isStarted) {
                        // Once started, the available position becomes the full duration,
                        // overriding any availPos just published above.
                        seekAvailablePos.value = player.duration.asMillisToSeconds()
                    }
                    // Before the end this is negative: currentPos 30000 and maxPos 90000 give
                    // -60000, formatted from -60 seconds.
                    remainingTime = currentPos - maxPos
                    leftText.value = ChainFormatter.format(currentPos.asMillisToSeconds().value)
                }
                rightText.value = fmtRightText(remainingTime)
            }

        }
    }

    private val playerCallbacks = object : Player.Callback {
        // PREPARING leaves the bar as it is; READY picks play or pause from playWhenReady; IDLE
        // and ENDED stop.
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            when (state) {
                SbtPlayer.PlaybackState.PREPARING -> {
                }
                SbtPlayer.PlaybackState.READY -> {
                    onPlayerReady(playWhenReady)
                }
                SbtPlayer.PlaybackState.IDLE,
                SbtPlayer.PlaybackState.ENDED -> {
                    onPlayerIdleOrEnded()
                }
            }
        }

        override fun onError(error: SbtPlayerException) {
            onPlayerError()
        }

        override fun onSgRewindShiftChanged(shiftSeconds: Int) {
            // Any non-zero shift marks a rewind in progress, which keeps the right text in goStop
            // and makes goPlay show the lag once.
            sgRewindSeekingFlag = (shiftSeconds != 0);
        }
    }

    init {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            observeChannelAndConfig(channelIdRepo, configRepo, this@SeekBarViewModel)
        }
    }

    fun isAtHeadOfLive(): Boolean {
        // True only in live mode with a position under 5000 ms.
        return player.isLiveMode && (player.position < TIME_TO_LIVE_HEAD_ACCURACY)
    }

    fun startListen() {
        listenToTimelineChange = true

        if (player.isStarted) {
            // A player that has not started gets the listener later, from goPlay on READY.
            player.registerOnTimelineChangeListener(onTimelineChangeListener)
        }

        player.addCallback(playerCallbacks)
        // A bar that shows again restates what the player does now, which changed unseen while it didn't listen.
        playerCallbacks.onPlayerStateChanged(player.playbackState, player.isPlayWhenReady)
    }

    fun stopListen() {
        listenToTimelineChange = false

        player.unregisterOnTimelineChangeListener(onTimelineChangeListener)

        player.removeCallback(playerCallbacks)
    }


    fun onUserSeekTo(sec: Seconds) {
        // Converted back to milliseconds as a Long, so 90 seconds seek to 90000.
        player.seekTo(sec.toMillis())
    }

    internal fun onPlayerReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            goPlay()
        } else {
            goPause()
        }
    }


    internal fun onPlayerIdleOrEnded() {
        // Unregister only while listening; goStop runs in either case.
        if (listenToTimelineChange) {
            player.unregisterOnTimelineChangeListener(onTimelineChangeListener)
        }
        goStop()
    }

    internal fun onPlayerError() {
        // Clearing the shared flag first lets goStop clear the right text.
        sgRewindSeekingFlag = false;
        goStop()
    }

    private fun goPlay() {
        // While SgRewind.pausedByUser is set the bar is left unchanged; goStop has the same guard.
        if (SgRewind.pausedByUser) return

        if (player.isLiveMode) {
            seekMaxPos.value = player.duration.asMillisToSeconds()

            // A null available duration leaves the previous available position in place.
            val availDur = player.availableSeekDuration
            if (availDur != null) {
                seekAvailablePos.value = availDur.asMillisToSeconds()
            }
            // we don't show length under live scale
            leftText.value = null

            if (sgRewindSeekingFlag) {
                sgRewindSeekingFlag = false

                // lag behind live minus the buffered part
                val remainingTime = player.position - ((player as? PlayerImpl)?.bufferDuration ?: 0L)
                rightText.value = fmtRightText(remainingTime)
            } else {
                rightText.value = fmtRightText(0)
            }
        } else {
            seekMaxPos.value = player.duration.asMillisToSeconds()
        }

        // Without listening the bar gets the scale but no position updates.
        if (listenToTimelineChange) {
            player.registerOnTimelineChangeListener(onTimelineChangeListener)
        }
        seekBarState.value = SeekBarState.SEEK_BAR_STATE_ENABLED
    }

    private fun goPause() {
        // Pausing only changes the state; positions and texts stay as last published.
        seekBarState.value = SeekBarState.SEEK_BAR_STATE_PAUSED
    }

    private fun goStop() {
        if (SgRewind.pausedByUser) return

        seekBarState.value = SeekBarState.SEEK_BAR_STATE_DISABLED

        if (!sgRewindSeekingFlag) {
            // keep the text while rewinding
            rightText.value = ""
        }

        // Live mode zeroes the whole scale; non-live keeps the maximum and clears only the elapsed
        // text.
        seekCurrentPos.value = Seconds(0)
        if (player.isLiveMode) {
            seekAvailablePos.value = Seconds(0)
            seekMaxPos.value = Seconds(0)
        } else {
            leftText.value = null
        }
    }

    private fun fmtRightText(remainingTime: Long): String {
        // The live window covers -5000 to 5000 ms inclusive; 5001 and -12000 fall outside and are
        // formatted from 5 and -12 seconds.
        return if (player.isLiveMode && -TIME_TO_LIVE_HEAD_ACCURACY <= remainingTime && remainingTime < TIME_TO_LIVE_HEAD_ACCURACY + 1) {
            App.ctx()!!.getString(R.string.player_control_live)
        } else {
            ChainFormatter.format(remainingTime.asMillisToSeconds().value)
        }
    }

    fun setListenToTimelineChange(listenToTimelineChange: Boolean) {
        // Only the flag changes; the listener is not registered or removed until goPlay,
        // onPlayerIdleOrEnded or stopListen runs.
        this.listenToTimelineChange = listenToTimelineChange
    }

    @JvmInline
    value class Seconds(val value: Int) : Comparable<Seconds> {
        override fun compareTo(other: Seconds): Int {
            return value.compareTo(other.value)
        }

        operator fun unaryMinus() = Seconds(-value)

        companion object {
            // Integer division truncates toward zero, so 1999 ms becomes 1 and -1500 ms becomes
            // -1.
            fun Long.asMillisToSeconds() = Seconds((this / 1000L).toInt())

            fun Seconds.toMillis() = value * 1000L
        }
    }

    /**
     * Set by goStop, goPause and goPlay respectively.
     */
    enum class SeekBarState {
        SEEK_BAR_STATE_DISABLED,
        SEEK_BAR_STATE_PAUSED,
        SEEK_BAR_STATE_ENABLED,
    }

    companion object {
        /**
         * Held in the companion object, so every instance reads and writes the same value.
         */
        var sgRewindSeekingFlag = false

        /**
         * Milliseconds; isAtHeadOfLive and fmtRightText use it as the live-head window.
         */
        const val TIME_TO_LIVE_HEAD_ACCURACY: Long = 5000
    }
}
