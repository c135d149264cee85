/*
 * Drives the local player, with its real ExoPlayer, against stub streams under Robolectric. It
 * covers on-demand items, a live radio item, and the live stream reader on its own. Listener
 * callbacks go into lists that the test thread polls through until, which also advances the main
 * looper so the player's posted work runs. Some tests swap the global on-demand ExoPlayer factory
 * to catch that ExoPlayer. close restores the factory, stops the player and clears the request
 * counts kept in Streams, since all three outlive a test.
 */
package com.calravel.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import com.calravel.LiveRadio
import com.calravel.commons.android.app.BaseApp
import com.calravel.commons.func.Function
import com.calravel.player.SbtMediaSource.ContentType.ITEM_LIVE
import com.calravel.player.SbtPlayer.PlaybackState.ENDED
import com.calravel.player.SbtPlayer.PlaybackState.PREPARING
import com.calravel.player.SbtPlayer.PlaybackState.READY
import com.calravel.player.live.LiveStreamReader
import com.calravel.player.local.SbtPlayerLocal
import com.calravel.stubs.StubServer
import com.calravel.stubs.Streams
import com.calravel.stubs.addStreams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class)
class PlayerTest {

    private val server = StubServer().addStreams().start()
    private val base = server.baseUrl
    private val player by lazy { SbtPlayerLocal(RuntimeEnvironment.getApplication()) }
    /**
     * Player callbacks write these lists while the test thread reads them as it polls, so they are
     * copy-on-write lists.
     */
    private val states = CopyOnWriteArrayList<Pair<SbtPlayer.PlaybackState, Boolean>>()
    private val transitions = CopyOnWriteArrayList<Int>()
    private val errors = CopyOnWriteArrayList<SbtPlayerException>()
    private val listener = object : SbtPlayer.Listener {
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) { states += state to playWhenReady }
        override fun onItemTransition(mediaSource: SbtMediaSource, mediaItem: SbtMediaItem, index: Int) { transitions += index }
        override fun onError(error: SbtPlayerException) { errors += error }
    }

    private val exoFactory = SbtPlayer.GLOBAL_CONFIG.internalOnDemandExoPlayerFactory
    private lateinit var exo: ExoPlayer

    /* catches the on-demand player's ExoPlayer as the player builds it */
    private fun catchExoPlayer(then: (ExoPlayer) -> Unit = {}) {
        // Wraps the factory saved in exoFactory, so close can put it back, and keeps the last
        // ExoPlayer built in exo.
        SbtPlayer.GLOBAL_CONFIG.internalOnDemandExoPlayerFactory = Function { exoFactory.apply(it).also { e -> exo = e; then(e) } }
    }

    @After
    fun close() {
        SbtPlayer.GLOBAL_CONFIG.internalOnDemandExoPlayerFactory = exoFactory
        player.stop()
        server.close()
        Streams.requests.clear()
    }

    /**
     * Polls cond for up to 20 s. Each turn sleeps 20 ms of real time for the player's and server's
     * threads, then runs 20 ms of main-looper time. A timeout fails with every recorded state,
     * transition, error and request count.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("waited too long for $what: $states $transitions $errors ${Streams.requests}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun requests(path: String) = Streams.requests[path]?.get() ?: 0

    private fun item(url: String, type: SbtMediaSource.ContentType = SbtMediaSource.ContentType.ITEM_ON_DEMAND,
                     onPrepare: Function<Uri, Uri> = Function.identity()) = SbtMediaItem(Uri.parse(url), type, onPrepare = onPrepare)

    @Test
    fun liveRadioPlaysPausesAndPlaysOnFromTheBuffer() {
        LiveRadio.addMp3Decoder()
        val titles = CopyOnWriteArrayList<String>()
        player.addPlayerListener(listener)
        player.setIcyMetaDataListener { titles += it.data["StreamTitle"]!! }
        // an on-demand preroll, then live radio from a .pls that names a stream that is down, then the live one
        player.prepare(SbtMediaSources.of(listOf(item("$base/audio/1s.wav"), item("$base/playlists/live.pls", ITEM_LIVE))))
        player.setPlayWhenReady(true)
        until("the preroll") { player.playbackState == READY && player.duration > 0 }
        // A seek past the preroll's end moves playback on to the live item.
        player.seekTo(60_000)

        // Live playback counts as started only with the second item playing and data buffered, and
        // it begins at the live edge, 0 ms behind.
        until("live playback") { player.currentItemIndex == 1 && player.isPlaying && player.bufferDuration > 0 }
        assertEquals(0L, player.timeToLive)
        assertTrue(player.position > 0)
        // At least one request reached the stream that is down before the live one played.
        assertTrue(requests("/stream/fail") >= 1)
        until("two titles") { titles.distinct().size >= 2 }
        assertEquals(listOf("Song 0", "Song 1"), titles.distinct().take(2))

        player.setPlayWhenReady(false)
        val pausedAt = player.position
        val buffered = player.bufferDuration
        // While paused, the buffer keeps filling by more than 1000 ms, yet the position stays
        // where the pause left it.
        until("buffering while paused") { player.bufferDuration > buffered + 1000 }
        assertTrue(player.isPaused)
        assertEquals(pausedAt, player.position)

        // The same READY-with-playWhenReady pair can repeat, so counting it before and after shows
        // when playback resumed.
        val playing = states.count { it == READY to true }
        player.setPlayWhenReady(true)
        until("playback from the buffer") { states.count { it == READY to true } > playing }
        val behind = player.timeToLive
        assertTrue(behind > 500)
        val resumed = states.count { it == READY to true }
        player.seekTo(player.position - 1000)
        // Seeking 1000 ms back adds at least that much to the distance from live.
        assertTrue(player.timeToLive >= behind + 1000)
        until("playback after seeking back") { states.count { it == READY to true } > resumed }
        player.seekTo(player.bufferDuration)
        assertEquals(0L, player.timeToLive)
        assertEquals(listOf<SbtPlayerException>(), errors)
    }

    @Test
    fun onDemandItemsPlayInTurnAndSeeksStayInTheItem() {
        player.addPlayerListener(listener)
        // onPrepare swaps the 9 s address for the 1 s one before loading. So 9s.wav is never
        // requested, and the second item lasts about 1000 ms.
        val rewritten = item("$base/audio/9s.wav", onPrepare = { Uri.parse("$base/audio/1s.wav") })
        player.prepare(SbtMediaSources.of(listOf(item("$base/playlists/tracks.m3u"), rewritten)))
        player.setPlayWhenReady(true)

        until("the first item") { player.playbackState == READY && player.duration > 0 }
        val duration = player.duration
        assertTrue(duration in 1990..2000)
        assertTrue(player.isPlaying)
        // Seeks are clamped to the item: -5 gives 0, and 60000 gives the item's duration within 1
        // ms, after which playback goes on to the next item.
        player.seekTo(-5)
        assertEquals(0L, player.position)
        player.seekTo(60_000)
        assertEquals(duration.toDouble(), player.position.toDouble(), 1.0)

        until("the second item") { player.currentItemIndex == 1 && player.playbackState == READY && player.duration > 0 }
        assertTrue(player.duration in 990..1000)
        assertEquals(0, requests("/audio/9s.wav"))
        // Seeking past the end of the last item ends the whole source, with one transition
        // recorded for each item.
        player.seekTo(60_000)
        until("the end") { states.lastOrNull()?.first == ENDED }
        assertEquals(listOf(0, 1), transitions)
        assertEquals(listOf<SbtPlayerException>(), errors)
    }

    @Test
    fun aPlayerWithoutItemsHasNoNextAndEndsOnAnEmptySource() {
        player.addPlayerListener(listener)
        assertFalse(player.hasNext())
        assertFalse(player.hasPrevious())
        player.prepare(SbtMediaSources.of(listOf()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PREPARING to false, ENDED to false), states)
    }

    @Test
    fun onDemandSeekWhileTheDurationIsUnknownKeepsItsTarget() {
        var duration = 0L
        // The seek is made from inside ExoPlayer's playlist change, while the player still reports
        // -1 for the unknown duration. Unlike the seeks past the end elsewhere, it is not clamped,
        // and playback starts near 3000 ms.
        catchExoPlayer { e -> e.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // the item is set and starts loading
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED && !timeline.isEmpty) {
                    duration = player.duration
                    player.seekTo(3000)
                }
            }
        }) }
        player.prepare(SbtMediaSources.of(listOf(item("$base/audio/9s.wav"))))
        until("the item") { player.playbackState == READY }
        assertEquals(-1L, duration)
        assertEquals(3000.0, player.position.toDouble(), 100.0)
    }

    @Test
    fun onDemandRetryWaitingAtStopIsDropped() {
        catchExoPlayer()
        player.prepare(SbtMediaSources.of(listOf(item("$base/stream/fail"))))
        player.setPlayWhenReady(true)
        until("the error") { exo.playerError != null }
        val asked = requests("/stream/fail")
        player.stop()
        // the player's retry waits 3 s
        val end = System.currentTimeMillis() + 4000
        // Each turn of until also advances the main looper 20 ms, so the 4 s pass on the looper
        // too, past the retry's 3 s wait.
        until("4 s") { System.currentTimeMillis() > end }
        assertEquals(asked, requests("/stream/fail"))
        assertEquals(Player.STATE_IDLE, exo.playbackState)
    }

    private val messages = CopyOnWriteArrayList<Int>()

    /**
     * Builds a reader with two attempts, 10 between retries, 100 as the least distance to live and
     * 1024-byte packets. Its handler on the main looper records each message's what code and
     * reports it handled.
     */
    private fun reader(resetOnAttemptFailure: Boolean) = LiveStreamReader(com.calravel.player.Config.Builder().apply {
        setMaxRetryAttemptsCount(2)
        setTimeToWaitBeforeConnectionRetry(10)
        setMinDistanceToLive(100)
        setPacketSize(1024)
    }.build(), Handler(Looper.getMainLooper()) { messages += it.what; true }, resetOnAttemptFailure)

    @Test
    fun readerRetriesWithTheConfigsTunablesThenReadsTheBackupToItsEnd() {
        val reader = reader(true)
        val wav = Uri.parse("$base/audio/1s.wav")
        reader.listenTo(SbtMediaItem(Uri.parse("$base/stream/fail"), ITEM_LIVE, backupUrls = listOf(wav)))

        // Waits until 16044 bytes are readable from the beginning, then 300 ms more, so that a
        // late retry or message would show in the counts.
        until("the backup read") { reader.getInputStreamFromBeginning().available() == 16044 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // two attempts on the url that is down, then its backup once, read to its end: no retry, no failure
        assertEquals(2, requests("/stream/fail"))
        // The two requests to the down url match setMaxRetryAttemptsCount(2). The messages are
        // checked as the exact sequence of what codes.
        assertEquals(1, requests("/audio/1s.wav"))
        assertEquals(listOf(3, 3, 1, 2), messages)
        assertEquals(16044, reader.getInputStreamFromBeginning().available())
        reader.stop()
    }

    @Test
    fun readerWithoutResetKeepsTheBufferAcrossBrokenConnections() {
        val reader = reader(false)
        reader.listenTo(item("$base/stream/drop", ITEM_LIVE))
        // Waits for message code 4, then checks that both connections were made and that their
        // bytes were kept.
        until("the end of the retries") { 4 in messages }
        assertEquals(2, requests("/stream/drop"))
        // 50 frames from the first connection, and the second one joined on after the last 4096 bytes had
        assertEquals(19200 + 19200 - 4224, reader.getInputStreamFromBeginning().available())
    }

    @Test
    fun readerStoppedInABlockedReadEndsThatPlayback() {
        val more = CountDownLatch(1)
        // Streams.count numbers the connections to this path. The first sends 5000 bytes of value
        // 1 and stalls on the latch, and later ones send 1000 bytes of their own number. A
        // response length of 0 in sendResponseHeaders sends the body chunked, with no fixed
        // length.
        server.route("/stream/hold") {
            val n = Streams.count(it)
            it.sendResponseHeaders(200, 0)
            it.responseBody.apply { write(ByteArray(if (n == 1) 5000 else 1000) { n.toByte() }); flush() }
            // the first connection stalls until the test lets it go on
            if (n == 1) {
                more.await()
                it.responseBody.write(ByteArray(1000) { 1 })
            }
        }
        val reader = reader(false)
        reader.listenTo(item("$base/stream/hold", ITEM_LIVE))
        until("the first bytes") { reader.getInputStreamFromBeginning().available() == 5000 }
        // The latest wake lock is the reader's, and stopping the reader during the blocked read
        // must release it.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        reader.stop()
        assertFalse(wakeLock.isHeld)

        reader.listenTo(item("$base/stream/hold", ITEM_LIVE))
        // the second playback connects now, or once the first one's thread is free
        Thread.sleep(500)
        // Lets the first connection's stalled handler write its last 1000 bytes.
        more.countDown()
        until("the second connection's bytes") { requests("/stream/hold") == 2 && reader.getInputStreamFromBeginning().available() >= 1000 }
        Thread.sleep(300)
        // the first connection's read came back with its bytes after the stop, and wrote none
        assertEquals(1000, reader.getInputStreamFromBeginning().available())
        reader.stop()
    }
}
