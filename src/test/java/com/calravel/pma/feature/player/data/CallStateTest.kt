/*
 * Tests that a phone call pauses playback and that its end resumes it, for live radio and for an
 * on-demand segment, using Robolectric's telephony shadow to change the call state.
 */
package com.calravel.pma.feature.player.data

import com.calravel.StartFlow.until
import android.Manifest.permission.READ_PHONE_STATE
import android.telephony.TelephonyManager
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowInstrumentation

/** The app as a user who has let it read the phone's state starts it: the permission comes before App. */
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class CallStateTest {

    @get:Rule
    val streams = LiveRadio.StreamServer()
    private val server = streams.server

    @Test
    fun ringingCallPausesLiveOrASegmentAndItsEndResumesIt() {
        // The grant comes before getApplication, because with LazyApplication ON the app is only
        // created on that call.
        ShadowInstrumentation.getInstrumentation().uiAutomation.grantRuntimePermission("com.calravel.pra.kera", READ_PHONE_STATE)
        val app = RuntimeEnvironment.getApplication() as App
        // startApp must run before app.player() is used, since the player comes from the started
        // app.
        streams.startApp()
        val player = app.player()
        player.setLiveDataAndSwitch(LiveRadio.station("${server.baseUrl}/stream/live"))
        player.playLive()
        until("live playback") { player.isPlaying }

        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Ringing alone is enough to pause playback.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        until("the pause") { player.isPaused }
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // When the call ends, live playback returns in live mode.
        until("playback again") { player.isPlaying && player.isLiveMode }

        // a segment resumes where the call paused it
        val segment = Segment().apply { title = "Morning Edition"; audioUrl = "${server.baseUrl}/audio/60s.wav" }
        player.playOnDemand(segment, null, true)
        until("the segment") { player.isPlaying }
        // Picking up the call (OFFHOOK) pauses the segment as ringing does.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        until("its pause") { player.isPaused }
        val at = player.position
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        until("the segment again") { player.isPlaying }
        assertSame(segment, player.segment)
        // The segment resumes from where it paused, not from 0; the message shows both positions
        // if it fails.
        assertTrue("${player.position} from $at", player.position >= at)
    }
}
