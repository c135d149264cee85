/*
 * Robolectric tests of the app's player against stub stream servers. They cover live play after a
 * preroll and HLS, on-demand segments, the playback notification and foreground service through
 * play, pause, seek and stop, an ICY station's song across a short pause, and a stream that stays
 * down. The StreamServer rule supplies the server, and each test either starts the app or walks
 * the start flow before using app.player(). Tests that depend on waits swap RxJava's computation
 * scheduler for a TestScheduler and put it back in finally, so virtual time moves only when the
 * test advances it.
 */
package com.calravel.pma.feature.player.data

import com.calravel.StartFlow.until
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.StartFlow
import com.calravel.activity.InitialActivity
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.nowplaying.data.NpService
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.service.ForegroundService
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.stubs.StubServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerImplTest {

    @get:Rule
    val streams = LiveRadio.StreamServer()
    private val server = streams.server
    /**
     * The application is fetched on first use, inside a test, not when the test class is built.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as App }

    /**
     * Runs the tasks posted to the main looper, so notification updates are posted before they are
     * checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The playback notification as it shows, null when there is none. */
    private fun playback() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .singleOrNull { it.channelId == "playback" }

    private fun title() = playback()?.extras?.getString(Notification.EXTRA_TITLE)

    /** The foreground service as Android runs it: created, then handed the last start command the app sent. */
    private fun foregroundService() = Robolectric.buildService(ForegroundService::class.java,
        generateSequence { shadowOf(app).nextStartedService }.last()).create().startCommand(0, 1)

    @Test
    fun startsStationPlaysLiveFromItsOwnStreamAfterItsPreroll() {
        // This test walks the start flow through InitialActivity itself, unlike the others, which
        // call streams.startApp().
        StartFlow.point(server)
        StartFlow.next(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        // The stub streams are MP3, so a decoder must be registered before playback.
        LiveRadio.addMp3Decoder()
        val player = app.player()
        val items = CopyOnWriteArrayList<String>()
        player.addCallback(object : Player.Callback {
            // Records the path of each item the player moves to, to check the order preroll then
            // stream.
            override fun onItemTransition(src: SbtMediaSource, item: SbtMediaItem, index: Int) { items += item.originalUri.path!! }
        })

        player.setLiveDataAndSwitch(app.model().primaryStation)
        player.playLive()
        // The wait ends only when the station's stream is the current item and ready, not merely
        // once the preroll has ended.
        until("live playback") { items.lastOrNull() == "/streams/5-128.mp3" && player.playbackState == SbtPlayer.PlaybackState.READY }
        // distinct folds repeated transitions, so the check is only that the preroll came before
        // the stream.
        assertEquals(listOf("/ads/preroll.mp3", "/streams/5-128.mp3"), items.distinct())
        assertTrue(player.isPlaying)

        // station 10's stream is live HLS (.m3u8)
        player.setLiveDataAndSwitch(app.stationService().loadedStationGroup!!.findById(10))
        player.playLive()
        until("HLS playback") { items.last() == "/streams/10-64.m3u8" && player.playbackState == SbtPlayer.PlaybackState.READY }
    }

    @Test
    fun onDemandSegmentPlaysWithItsNotificationPausesAndStops() {
        val player = app.player()
        val switches = CopyOnWriteArrayList<Any?>()
        player.addCallback(object : Player.Callback {
            override fun onSwitchToOnDemand(segment: Segment?) { switches += segment }
            // Each switch records the segment or station it switched to.
            override fun onSwitchToLive(station: Station?) { switches += station }
        })
        val segment = Segment().apply { title = "Morning Edition"; audioUrl = "${server.baseUrl}/audio/600s.wav" }

        player.playOnDemand(segment, null, true)
        assertTrue(player.isOnDemandMode)
        until("playback") { player.isPlaying }
        assertSame(segment, player.segment)
        // Playing on demand reports the segment through onSwitchToOnDemand.
        assertSame(segment, switches.first())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Any notification may carry the title here, because this test sets up no foreground
        // service to look for.
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Morning Edition" })

        player.pause()
        until("the pause") { player.isPaused }
        player.stop()
        assertFalse(player.isStarted)
    }

    @Test
    fun liveStationIsFollowedByItsNotificationAndSeeksBackStayInTheBuffer() {
        streams.startApp()
        val player = app.player()
        val station = LiveRadio.station("${server.baseUrl}/stream/live")
        player.setLiveDataAndSwitch(station)
        player.playLive()
        // Runs the start command that playLive sent, as Android would, so the service can go
        // foreground.
        val service = foregroundService()
        // the station's feed reports a song while the player still prepares: it shows once the station plays
        assertEquals(SbtPlayer.PlaybackState.PREPARING, player.playbackState)
        PlaylistDatasource.addSong(station.id, SongInfo().apply { artistName = "Handel"; trackName = "Water Music" })
        until("playback") { player.isPlaying }
        idle()
        assertEquals("Water Music", title())

        // paused: a Play control, and the notification can be swiped away
        player.pause()
        until("the pause") { player.isPaused }
        idle()
        // With FLAG_ONGOING_EVENT clear, a paused notification can be dismissed.
        assertEquals(0, playback()!!.flags and Notification.FLAG_ONGOING_EVENT)
        val play = playback()!!.actions.single()
        assertEquals("Play", play.title.toString())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        // Sends the Play action's own intent back to the service as start command 2, the way a tap
        // on the control would.
        service.withIntent(shadowOf(play.actionIntent).savedIntent).startCommand(0, 2)
        until("playback again, with a Pause control") { playback()!!.actions.single().title.toString() == "Pause" }
        assertTrue(player.isPlaying)
        assertFalse(shadowOf(service.get()).isForegroundStopped)

        // a seek back past the start of the buffer stops at its start
        until("a second in the buffer") { player.underlyingLocalPlayer.bufferDuration > 1000 }
        // Aims 5 s before the buffer's start: at position 1200 ms the seek is -6200 ms, a target
        // of -5000, which must land at 0.
        player.seekRelative(-player.position - 5000)
        val position = player.position
        val toLive = player.timeToLive
        val buffered = player.underlyingLocalPlayer.bufferDuration
        assertTrue("position $position of $buffered", position in 0..buffered)
        assertTrue("time to live $toLive of $buffered", toLive in 0..buffered)

        // stopped: the notification goes, and so does the service
        player.stop()
        idle()
        assertNull(playback())
        // After stop the service stops itself, not just leaves the foreground.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun anIcyStationPausedAndResumedWithinTheThresholdKeepsItsSong() {
        streams.startApp()
        val player = app.player()
        // With ICY_METADATA the station's songs come from the stream's own metadata.
        val station = LiveRadio.station("${server.baseUrl}/stream/live").apply { displayLiveStreamFormat = NpDataFormat.ICY_METADATA }
        // The playlist is cleared so the wait below sees a song from this stream.
        val playlist = PlaylistDatasource.getPlaylist(station.id).apply { clear() }
        // the producer's wait for the threshold passes when the test says
        val time = TestScheduler()
        // While this handler is set, the producer's threshold timer moves only on
        // time.advanceTimeBy, so the pause and resume below take no virtual time.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        try {
            // whether the player plays, each time it reports itself ready
            val ready = CopyOnWriteArrayList<Boolean>()
            player.addCallback(object : Player.Callback {
                override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                    // Keeps playWhenReady at each READY: false marks the pause and true the
                    // resume.
                    if (state == SbtPlayer.PlaybackState.READY) ready += playWhenReady
                }
            })
            player.setLiveDataAndSwitch(station)
            player.playLive()
            until("a song from the stream") { playlist.isNotEmpty() }
            player.pause()
            until("the pause") { ready.lastOrNull() == false }
            player.resume()
            until("playback again") { ready.lastOrNull() == true }
            // Moves one second past THRESHOLD. A null entry would mean the pause cleared the song,
            // and it must not, since the pause took no virtual time.
            time.advanceTimeBy(NpService.THRESHOLD.get().seconds + 1, TimeUnit.SECONDS)
            // Reads the playlist while holding its lock.
            synchronized(playlist) { assertFalse("no song while playing: $playlist", null in playlist) }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun streamThatIsDownEndsWithTheNotificationAndServiceGoneAndNoResponseLeftOpen() {
        StartFlow.start(server)
        val connections = CopyOnWriteArrayList<Int>()
        // Each request records the client port and gets a 503, so every attempt fails.
        server.route("/stream/down") { connections += it.remoteAddress.port; StubServer.send(it, 503, "down".toByteArray()) }
        val player = app.player()
        // the reader's waits between attempts pass when the test says
        val time = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { time }
        try {
            player.setLiveDataAndSwitch(LiveRadio.station("${server.baseUrl}/stream/down"))
            player.playLive()
            // the service goes foreground with the playback notification as it shows
            val service = foregroundService()
            // Before any error the notification shows the station's name.
            assertEquals("Test Radio", title())
            // Each poll moves virtual time 3 s so the reader's retry waits pass. The wait ends
            // once the notification has gone.
            until("the error") { time.advanceTimeBy(3, TimeUnit.SECONDS); playback() == null }
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
        // each attempt's response is closed, so its connection serves the next one
        assertTrue("connections $connections", connections.size > 1 && connections.distinct().size < connections.size)
    }
}
