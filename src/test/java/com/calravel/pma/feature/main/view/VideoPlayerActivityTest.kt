/*
 * Robolectric tests for VideoPlayerActivity against a StubServer carrying stub PBS and stream
 * routes. The first test opens the main screen for the live station, plays a video from the stub
 * server until READY, drives its controls and landscape layout, and checks that back returns the
 * player to the same live station. The second test goes through startWithPassportCheck for four
 * cases: not a member, a member, the server down, and a host screen that goes away before the
 * result arrives. tearDown clears Pbs.members, stops the player and closes the server so no state
 * reaches the next test.
 */
package com.calravel.pma.feature.main.view

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.media3.ui.PlayerView
import android.os.Looper.getMainLooper
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.pbs.passport.LoginActivity
import com.calravel.pma.feature.registration.entity.FormData
import com.calravel.pma.feature.registration.interactor.InteractorImpl
import com.calravel.pma.feature.player.Player
import com.calravel.stubs.Pbs
import com.calravel.stubs.StubServer
import com.calravel.stubs.addPbs
import com.calravel.stubs.addStreams
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {

    private val server = StubServer().addPbs().addStreams().start()

    @After
    fun tearDown() {
        // Pbs.members is read through the class rather than this instance, so members added in one
        // test would otherwise remain for the next.
        Pbs.members.clear()
        App.ctx().player().stop()
        server.close()
    }

    /**
     * Builds new arguments each call, pointing at the video path served by this test's stub
     * server.
     */
    private fun args() = VideoPlayerActivity.Arguments(videoTitle = "Roses", videoPath = "${server.baseUrl}/video/600s.mp4")

    @Test
    fun videoPlaysWithItsTitleAndBackReturnsThePlayerToLive() {
        StartFlow.start(server)
        LiveRadio.addMp3Decoder()
        // the main screen selects the live station; the radio has not played yet
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = App.getAudioService()
        val station = App.ctx().model().primaryStation!!
        // The callback records every state the player reports; the wait below looks for READY in
        // this list.
        val states = mutableListOf<SbtPlayer.PlaybackState>()
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) { states += state }
        })
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, args().toIntent()).setup()
        val video = controller.get()
        // the player's thread waits on the test clock, which frames only happen to move: move it here
        StartFlow.until("READY", 30) { SbtPlayer.PlaybackState.READY in states }
        assertTrue(player.isOnDemandMode)
        assertTrue("Roses" in StartFlow.texts(video.window.decorView))

        // the video's own controls show; they pause, play and seek it through the player
        (video.findViewById<ViewGroup>(R.id.video_panel).getChildAt(0) as PlayerView).showController()
        val playPause = video.findViewById<View>(R.id.exo_play_pause)
        assertTrue(playPause.isShown)
        playPause.performClick()
        assertTrue(player.isPaused)
        playPause.performClick()
        assertTrue(player.isPlaying)
        video.findViewById<View>(R.id.exo_ffwd_with_amount).performClick()
        // The fast-forward control is expected to move the position to at least 15 000 ms.
        assertTrue(player.position >= 15_000)

        // landscape is the video alone, full screen
        controller.configurationChange(Configuration(video.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertFalse(video.findViewById<View>(R.id.video_details).isShown)
        assertTrue(video.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        video.onBackPressed()
        assertTrue(video.isFinishing)
        assertTrue(player.isLiveMode)
        // assertSame checks that the player is back on the very station object the main screen
        // selected, not just an equal one.
        assertSame(station, player.station)
        main.findViewById<Button>(R.id.playerPlayPause).performClick()
        StartFlow.until("the station", 30) { player.isPlaying && player.currentlyPlayingStation === station }
    }

    @Test
    fun passportCheckOpensThePlayerOnlyForAMember() {
        StartFlow.start(server)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each nextStartedActivity call removes one started intent, so this empty loop drains the
        // intents queued by StartFlow.start before the checks.
        while (shadowOf(host).nextStartedActivity != null) Unit  // the start's own
        fun dialog() = StartFlow.await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        val mail = "member@mailbox.example"
        InteractorImpl().register(FormData().apply { email = mail; password = "secret" }).get()

        // The registered address is not a member yet, so the check shows the passport dialog, and
        // its positive button opens LoginActivity.
        args().startWithPassportCheck(host, true)
        val login = dialog()
        assertEquals(host.getString(R.string.pbs_passport_required), shadowOf(login).message)
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, StartFlow.next(host).component!!.className)

        // Once the address is listed in Pbs.members, the same check starts VideoPlayerActivity
        // directly.
        Pbs.members += mail
        args().startWithPassportCheck(host, true)
        assertEquals(VideoPlayerActivity::class.java.name, StartFlow.next(host).component!!.className)

        // With the server down the check fails; await waits for a dialog other than the login one,
        // and that dialog is expected to carry the failure message.
        server.down = true
        args().startWithPassportCheck(host, true)
        StartFlow.await { dialog().takeIf { it !== login } }
        assertEquals(host.getString(R.string.pbs_mvault_check_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // a screen left before the result comes shows no dialog (the check runs at once here, its result waits for the looper)
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        val left = Robolectric.buildActivity(Activity::class.java).setup()
        // The trampoline scheduler runs the check inside the call, while its result still waits
        // for the main looper; the handler is reset in finally so other tests get the default I/O
        // scheduler.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try { args().startWithPassportCheck(left.get(), true) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        // The screen is finished and destroyed before the looper runs, so when the result arrives
        // the latest dialog is still the earlier one.
        left.apply { get().finish() }.pause().stop().destroy()
        shadowOf(getMainLooper()).idle()
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
    }
}
