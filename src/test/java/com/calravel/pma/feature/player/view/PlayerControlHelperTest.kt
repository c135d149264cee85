/*
 * Drives the player's control bar in a running MainActivity against the stub stream server: the
 * play/pause button, the seek bar and the right-hand time text. The steps depend on their order.
 * The first click starts the preroll and then live, a pause during loading holds, Play resumes at
 * the live head, and a pause leaves seeking enabled. Once more than 31 s are buffered, the test
 * moves the seek bar back and then forward while paused, and checks both the player position and
 * the shown lag. Seek bar progress is counted in seconds.
 */
package com.calravel.pma.feature.player.view

import com.calravel.StartFlow.until
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.R
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.player.presenter.SeekBarViewModel
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.SeekBarState
import com.calravel.stubs.Streams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerControlHelperTest {

    @get:Rule
    val streams = LiveRadio.StreamServer()
    private val server = streams.server

    @Test
    fun barPlaysAndPausesLiveAndSeeksBackInTheBuffer() {
        streams.startApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = App.ctx().player()
        val button = activity.findViewById<Button>(R.id.playerPlayPause)
        val seekBar = activity.findViewById<SeekBar>(R.id.playerSeekBar)
        val right = activity.findViewById<TextView>(R.id.playerRightText)
        val vm = ViewModelProvider(activity)[SeekBarViewModel::class.java]

        button.performClick()
        // Pause while live loads pauses it, with no second start (nor preroll), and Play then plays
        until("live loading after the preroll", 60) { player.underlyingLocalPlayer.currentItemIndex == 1 && !player.isPlaying }
        assertEquals("Pause", button.text.toString())
        button.performClick()
        until("paused while loading", 60) { player.isPaused && button.text.toString() == "Play" }
        // One request for the preroll shows that resuming did not restart the queue.
        assertEquals(1, Streams.requests["/ads/preroll.mp3"]!!.get())
        button.performClick()
        until("live playback at the head", 60) { player.isLiveMode && player.isPlaying && right.text.toString() == "LIVE" }
        assertEquals("Pause", button.text.toString())
        // The now-playing text starts with the primary station's name, followed by " · " and more
        // text.
        assertEquals(App.ctx().model().primaryStation!!.name, activity.findViewById<TextView>(R.id.playerNowPlaying).text.toString().substringBefore(" · "))
        button.performClick()
        until("the pause", 60) { player.isPaused && button.text.toString() == "Play" && vm.seekBarState.value == SeekBarState.SEEK_BAR_STATE_PAUSED }
        assertTrue("paused live still rewinds", seekBar.isEnabled)
        button.performClick()
        until("playback again", 60) { player.isPlaying && seekBar.isEnabled }

        // the stream comes as it plays: half a minute in the buffer takes as long
        until("31 s in the buffer", 60) { player.underlyingLocalPlayer.bufferDuration > 31_000 && seekBar.progress > 30 }
        // The buffer length in ms just before the seek serves as the live head for measuring the
        // lag.
        val head = player.underlyingLocalPlayer.bufferDuration
        // Taking 30 progress units asks for a position 30 s back.
        seekBar.progress -= 30
        // The seek is applied only when tracking stops, which a programmatic progress change does
        // not trigger, so the listener is called directly.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        val lag = head - player.position
        // Rewinding 30 s gives a lag of about 30,000 ms. The range allows for the buffer growing
        // and for whole-second rounding.
        assertTrue("lag $lag", lag in 29_000..33_500)
        // The lag is shown as -m:ss, for example "-0:31".
        until("the lag shown", 60) { right.text.toString() in setOf("-0:30", "-0:31", "-0:32", "-0:33") }
        assertTrue(player.isPlaying)

        // a drag while paused moves the paused position, and Play plays from there
        button.performClick()
        until("the pause", 60) { player.isPaused }
        val paused = player.position
        // Progress is the paused position in whole seconds plus 15. For example, a pause at 40,700
        // ms gives progress 55.
        seekBar.progress = (paused / 1000).toInt() + 15
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // Truncating the position to whole seconds makes the move 14 to 16 s, not exactly 15 s.
        assertTrue("moved ${player.position - paused}", player.position - paused in 14_000..16_000)
        button.performClick()
        // Starting from a lag of about 30 to 33 s, a move 15 s forward leaves roughly -0:15 to
        // -0:19.
        until("15 s nearer live", 60) { player.isPlaying && right.text.toString() in (15..19).map { "-0:$it" } }
    }
}
