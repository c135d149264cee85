package com.calravel.pma.feature.player.view

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.presenter.SeekBarViewModel
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.SeekBarState
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station

/**
 * The player bar under the main screen's pages and a web page opened with its player ([root],
 * layout_player_control): a play/pause button
 * for the live station or the segment put in [Enqueuer], the text of what plays, and a seek bar with
 * its left and right texts, driven by [SeekBarViewModel].
 */
class PlayerControlHelper(activity: ComponentActivity, root: View) {

    private val player: Player = App.ctx().player()
    /**
     * Scoped to the activity: shared with the activity's other views and kept across rotation.
     */
    private val vm = ViewModelProvider(activity)[SeekBarViewModel::class.java]
    private val playPause: Button = root.findViewById(R.id.playerPlayPause)
    private val nowPlaying: TextView = root.findViewById(R.id.playerNowPlaying)
    private val seekBar: SeekBar = root.findViewById(R.id.playerSeekBar)

    private val callback = object : Player.Callback {
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) = update()
        override fun onSwitchToLive(station: Station?) = update()
        override fun onSwitchToOnDemand(segment: Segment?) = update()
    }

    init {
        playPause.setOnClickListener { togglePlayback() }
        val left: TextView = root.findViewById(R.id.playerLeftText)
        val right: TextView = root.findViewById(R.id.playerRightText)
        // The seek bar is enabled in every state but DISABLED.
        vm.seekBarState.observe(activity) { seekBar.isEnabled = it != SeekBarState.SEEK_BAR_STATE_DISABLED }
        vm.seekMaxPos.observe(activity) { seekBar.max = it.value }
        vm.seekCurrentPos.observe(activity) { seekBar.progress = it.value }
        vm.seekAvailablePos.observe(activity) { seekBar.secondaryProgress = it.value }
        vm.leftText.observe(activity) { left.text = it }
        vm.rightText.observe(activity) { right.text = it }
        // Lets the live text follow the program as it changes.
        App.ctx().nowPlaying().programName.observe(activity) { update() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            // Seeks once, when the finger lifts, not on every progress change of a drag.
            override fun onStopTrackingTouch(bar: SeekBar) = vm.onUserSeekTo(SeekBarViewModel.Seconds(bar.progress))
        })
        // The player calls into the bar only between onStart and onStop.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                player.addCallback(callback)
                vm.startListen()
                // Catches up on whatever changed while the activity was stopped.
                update()
            }

            override fun onStop(owner: LifecycleOwner) {
                vm.stopListen()
                player.removeCallback(callback)
            }
        })
    }

    /**
     * Starts the enqueued segment, whatever plays; otherwise pauses what plays or loads, resumes
     * what is paused, and otherwise starts the live station (the primary one when none is chosen yet).
     */
    fun togglePlayback() {
        // Taking clears the slot, so an enqueued segment starts once; the next tap acts on what
        // plays.
        val segment = Enqueuer.takeEnqueuedSegment()
        when {
            // Starts the segment even when something else plays.
            segment != null -> player.playOnDemand(segment, null, true)
            playsOrLoads -> player.pause()
            player.isStarted -> player.resume()
            else -> {
                // Falls back to the primary station only when no station is chosen.
                if (player.station == null) player.setLiveDataAndSwitch(App.ctx().model().primaryStation)
                player.playLive()
            }
        }
        // Updates at once instead of waiting for the player's callback.
        update()
    }

    /** What the bar's Pause stands for, and what its tap pauses: something plays, or loads to play. */
    private val playsOrLoads get() = player.isPlayWhenReady && player.isStarted

    private fun update() {
        val waiting = Enqueuer.peek()
        // A waiting segment shows Play, since the next tap starts it.
        playPause.setText(if (waiting == null && playsOrLoads) R.string.player_control_pause else R.string.player_control_play)
        // E.g. station "Jazz" with program "Night" shows "Jazz · Night". A null or empty program
        // leaves just "Jazz".
        nowPlaying.text = if (waiting != null || player.isOnDemandMode) {
            (waiting ?: player.segment)?.title
        } else {
            listOfNotNull(player.station?.name, App.ctx().nowPlaying().programName.value)
                .filter { it.isNotEmpty() }.joinToString(" · ")
        }
    }

    /** The segment that the bar's next Play starts, instead of the live station. */
    object Enqueuer {
        /**
         * A single slot: a new segment replaces the earlier one, and null clears it.
         */
        private var segment: Segment? = null

        @JvmStatic
        fun setEnqueuedSegment(segment: Segment?) {
            this.segment = segment
        }

        internal fun peek(): Segment? = segment

        /**
         * Returns the segment and empties the slot in one step.
         */
        internal fun takeEnqueuedSegment(): Segment? = segment.also { segment = null }
    }
}
