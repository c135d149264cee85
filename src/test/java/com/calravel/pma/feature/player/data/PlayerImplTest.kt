// Parked outside src/test/java until App is in the build (PlayerImpl needs App and its whole graph); move
// it to src/test/java/com/calravel/pma/feature/player/data/ then.
package com.calravel.pma.feature.player.data

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.calravel.App
import com.calravel.StartFlow
import com.calravel.activity.InitialActivity
import com.calravel.pma.feature.player.Player
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtPlayer
import com.calravel.player.addMp3Decoder
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.stubs.StubServer
import com.calravel.stubs.addStreams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PlayerImplTest {

    private val server = StubServer().addStreams().start()
    private val app by lazy { RuntimeEnvironment.getApplication() as App }

    @After
    fun close() {
        app.player().stop()
        server.close()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("waited too long for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun startsStationPlaysLiveFromItsOwnStreamAfterItsPreroll() {
        StartFlow.point(server)
        StartFlow.next(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        addMp3Decoder()
        val player = app.player()
        val items = CopyOnWriteArrayList<String>()
        player.addCallback(object : Player.Callback {
            override fun onItemTransition(src: SbtMediaSource, item: SbtMediaItem, index: Int) { items += item.originalUri.path!! }
        })

        player.setLiveDataAndSwitch(app.model().primaryStation)
        player.playLive()
        until("live playback") { items.lastOrNull() == "/streams/5-128.mp3" && player.playbackState == SbtPlayer.PlaybackState.READY }
        assertEquals(listOf("/ads/preroll.mp3", "/streams/5-128.mp3"), items.distinct())
        assertTrue(player.isPlaying)
    }

    @Test
    fun onDemandSegmentPlaysWithItsNotificationPausesAndStops() {
        val player = app.player()
        val switches = CopyOnWriteArrayList<Any?>()
        player.addCallback(object : Player.Callback {
            override fun onSwitchToOnDemand(segment: Segment?) { switches += segment }
            override fun onSwitchToLive(station: Station?) { switches += station }
        })
        val segment = Segment().apply { title = "Morning Edition"; audioUrl = "${server.baseUrl}/audio/9s.wav" }

        player.playOnDemand(segment, null, true)
        assertTrue(player.isOnDemandMode)
        until("playback") { player.isPlaying }
        assertSame(segment, player.segment)
        assertSame(segment, switches.first())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Morning Edition" })

        player.pause()
        until("the pause") { player.isPaused }
        player.stop()
        assertFalse(player.isStarted)
    }
}
