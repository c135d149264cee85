/*
 * Tests the message recording screen, which records an audio answer to a question, replays it and
 * sends it by e-mail, or takes a video from the camera or a picker instead. WritingMediaRecorder
 * stands in for Robolectric's MediaRecorder shadow: prepare leaves a real file where the recording
 * goes and keeps the latest recorder. The screen tests read recordings from the cache directory
 * and check the intents the screen starts. open passes the start flow with the rule's stream
 * server, then reaches the screen through the router with a question or through a drawer row. Two
 * tests drive the screen's replay Player and Computation directly.
 */
package com.calravel.pma.feature.messagerecording.view

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.TextView
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.messagerecording.data.util.Computation
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder
import com.calravel.pma.feature.player.Player
import com.calravel.player.SbtPlayer
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

/** Robolectric's MediaRecorder, which also writes its output file, as the microphone would. */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        // The shadow's own prepare runs first; the file written after it exists from the moment
        // recording starts, and the send test reads this text back through the attachment.
        super.prepare()
        File(outputPath).writeText("voice")
        // Kept so that a test can read the state and output settings of the recorder the screen
        // made.
        last = this
    }

    companion object {
        /**
         * Set only once a recorder is prepared; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var last: WritingMediaRecorder
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WritingMediaRecorder::class])
class MessageRecordingFragmentTest {

    /**
     * Applied around each test as a JUnit rule; its server is the one the start flow points the
     * app at.
     */
    @get:Rule
    val streams = LiveRadio.StreamServer()
    private val server = streams.server
    /**
     * Lazy, so the application is read only while a test runs, after Robolectric has made it.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as App }
    private lateinit var main: MainActivity

    /** Passes the start gate, then opens the recording screen through the router with [question], or from the drawer's row. */
    private fun open(question: String? = null): View {
        StartFlow.start(server)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops activities that setup started, so later nextStartedActivity calls see only what
        // the screen starts.
        shadowOf(main).clearNextStartedActivities()
        val drawer = main.findViewById<ExpandableListView>(R.id.menuList)
        // Group 1, child 1 of the drawer is the recording screen's row; the flat position converts
        // that packed position for performItemClick.
        if (question == null) drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0)
        else app.navigation.router.navigate(MessageRecordingFragment.Arguments(question).request())
        idle()
        // After idle the transaction has run; requireView throws if the fragment still has no
        // view.
        return (main.supportFragmentManager.findFragmentById(R.id.content_frame) as MessageRecordingFragment).requireView()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Idles after the click so work the click posted runs before the next check.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun View.checked(id: Int) = findViewById<CompoundButton>(id).isChecked

    /**
     * listFiles returns null when the directory is missing, which !! turns into a test failure.
     */
    private fun recordings() = File(app.cacheDir, "message_recording").listFiles()!!.toList()

    /** The e-mail that the screen asked an app to send: the intent inside the chooser. */
    private fun sentEmail(): Intent? = shadowOf(main).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    }

    @Test
    fun recordsWhileTheRadioPausesThenReplaysTheFile() {
        val v = open("What did you hear today?")
        val player = app.player()
        // Robolectric's audio track plays the file out within a few milliseconds of looper time, so
        // the player reporting that it plays is awaited rather than its state at one moment
        var played = false
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                played = played || state == SbtPlayer.PlaybackState.READY && playWhenReady
            }
        })
        // Something must be playing so that recording can be seen to pause it.
        player.playOnDemand(Segment().apply { title = "Morning Edition"; audioUrl = "${server.baseUrl}/audio/9s.wav" }, null, true)
        StartFlow.until("playback", 30) { played }
        assertEquals("What did you hear today?", v.findViewById<TextView>(R.id.question).text)
        // Audio mode is the default, and replay is off while there is no recording.
        assertTrue(v.checked(R.id.audio_mode))
        assertFalse(v.findViewById<View>(R.id.replay_toggle).isEnabled)

        // Without the permission nothing records
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        v.click(R.id.record_toggle)
        assertFalse(v.checked(R.id.record_toggle))
        assertEquals(emptyList<File>(), recordings())

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        v.click(R.id.record_toggle)
        // The recorder this click prepared.
        val recorder = WritingMediaRecorder.last
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.outputFormat)
        assertTrue(v.checked(R.id.record_toggle))
        assertTrue(v.findViewById<AnimationView>(R.id.recording_animation).animate)
        // Recording takes playWhenReady off the app's player.
        assertFalse("the radio pauses", player.isPlayWhenReady)
        assertFalse(v.findViewById<View>(R.id.replay_toggle).isEnabled)

        v.click(R.id.record_toggle)
        // Stopping releases the recorder and keeps its file.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertFalse(v.checked(R.id.record_toggle))
        assertFalse(v.findViewById<AnimationView>(R.id.recording_animation).animate)
        val file = recordings().single()
        assertEquals(file.path, recorder.outputPath)
        // The question's spaces and question mark become underscores, followed by eight digits, an
        // underscore, six digits and .m4a.
        assertTrue(file.name, file.name.matches(Regex("What_did_you_hear_today_\\d{8}_\\d{6}\\.m4a")))

        // A file the player can't open leaves replay off, and a later replay still plays
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), IOException("unreadable"))
        v.click(R.id.replay_toggle)
        assertFalse(v.checked(R.id.replay_toggle))
        // Clears the registered exception, with the rest of the shadow's static state, before the
        // real replay.
        ShadowMediaPlayer.resetStaticState()

        // Replay plays the file to its end
        lateinit var replaying: ShadowMediaPlayer
        // Captures the shadow of the MediaPlayer the screen creates for replay.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> replaying = shadow }
        // Gives the file a 3000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertTrue(v.findViewById<View>(R.id.replay_toggle).isEnabled)
        v.click(R.id.replay_toggle)
        assertEquals(ShadowMediaPlayer.State.STARTED, replaying.state)
        assertEquals(DataSource.toDataSource(file.path), replaying.dataSource)
        assertTrue(v.checked(R.id.replay_toggle))
        // 3100 ms passes the 3000 ms length, so playback completes and the toggle turns off.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertFalse(v.checked(R.id.replay_toggle))
    }

    @Test
    fun aReplayThatCannotOpenItsFileTellsItsCallback() {
        // The file need not exist: the exception registered for its data source makes opening it
        // fail.
        val file = File(app.cacheDir, "unreadable.m4a")
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), IOException("unreadable"))
        var errors = 0
        // The recording screen's replay Player, not the app's audio Player.
        val player = com.calravel.pma.feature.messagerecording.data.Player(file, object : VoiceRecorder.Callback {
            override fun onPlaybackError() { errors++ }
        })
        // turnOn completes rather than erroring; the failure reaches the callback instead.
        player.turnOn().test().assertComplete()
        // One error reported, and the player is left off.
        assertEquals(1 to false, errors to player.isOn)
    }

    @Test
    fun anIdleTakeMapsToIdle() {
        // map keeps an idle take idle.
        assertTrue(Computation.idle<Void, File, Throwable>().map { it.name }.isIdle)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePulseDrawsWithoutABackgroundStopsOffTheWindowAndOutlastsAQuickStopAndStart() {
        val pulse = open().findViewById<AnimationView>(R.id.recording_animation)
        // The whole frame is drawn, so the sampled pixel also includes what lies behind the pulse.
        val frame = pulse.parent as ViewGroup
        // a point 40 dp above the record button's middle: inside the smallest circle, outside the button
        fun above() = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).also { frame.draw(Canvas(it)) }
            .getPixel(pulse.left + pulse.width / 2, pulse.top + pulse.height / 2 - (40 * pulse.resources.displayMetrics.density).toInt())
        // With no background, the sampled point changes only through the pulse's own drawing.
        pulse.background = null
        val still = above()
        pulse.animate = true
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        // The pixel's colour differs once the pulse has drawn for 300 ms.
        val drawn = above() != still
        // off the window a fresh pulse stops; back on it, it pulses again
        pulse.visibility = View.GONE
        pulse.visibility = View.VISIBLE
        val at = frame.indexOfChild(pulse)
        frame.removeView(pulse)
        // Removed from the window, the animator is no longer started.
        val stopped = !pulse.animator.isStarted
        frame.addView(pulse, at)
        // Added back at its old index, it starts again.
        val again = pulse.animator.isStarted
        // stopped and started again within one pulse: the circle stays past the next repeat (Robolectric
        // plays a repeating animator's pulse twice, then ends it at its last size)
        pulse.animate = false
        pulse.animate = true
        // 1500 ms lets the repeating animator run out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        // The four flags are gathered into one assertion, so a failure shows all of them.
        assertEquals("drawn, stopped, pulsing again, still shown", listOf(true, true, true, true),
            listOf(drawn, stopped, again, pulse.radius > 0))
    }

    @Test
    fun sendsTheRecordingByEmailWithTheSubjectCut() {
        // With the prefix it is over 100 characters, so the subject gets cut.
        val question = "If you could ask the mayor one thing about the new bridge over the river, what would it be and why?"
        val v = open(question)
        v.click(R.id.send_button)
        assertNull("no recording, no e-mail", sentEmail())

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        v.click(R.id.record_toggle)
        // The second click stops the recording and leaves its file.
        v.click(R.id.record_toggle)
        v.click(R.id.send_button)
        val email = sentEmail()!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("messages@station.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject is the first 100 characters of prefix and question, followed by an ellipsis.
        assertEquals(("Listener message - $question").take(100) + "\u2026", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(question, email.getStringExtra(Intent.EXTRA_TEXT))
        val attachment = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The attachment is a content URI that the app's provider serves for the cached file.
        assertEquals("content://com.calravel.pra.kera.recordings/message_recording/" + recordings().single().name, attachment.toString())
        // Reading the attachment gives back the text that WritingMediaRecorder wrote.
        assertEquals("voice", app.contentResolver.openInputStream(attachment)!!.reader().readText())
    }

    @Test
    fun videoAndBrowseModesTakeTheirVideoBack() {
        val v = open()
        // with no question, an audio recording takes the default name
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        v.click(R.id.record_toggle)
        v.click(R.id.record_toggle)
        assertTrue(recordings().single().name.startsWith("audio_record_"))
        // Choosing video unchecks audio.
        v.click(R.id.video_mode)
        assertTrue(v.checked(R.id.video_mode))
        assertFalse(v.checked(R.id.audio_mode))
        // In video mode the record toggle starts camera capture rather than the recorder.
        v.click(R.id.record_toggle)
        val camera = shadowOf(main).nextStartedActivity
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        val video = Uri.parse("content://media/external/video/media/7")
        // The camera's result URI becomes the recording, which enables send.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent().setData(video))
        idle()
        assertTrue(v.findViewById<View>(R.id.send_button).isEnabled)
        // Replay of a video opens a viewer on its URI.
        v.click(R.id.replay_toggle)
        val shown = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to video, shown.action to shown.data)
        v.click(R.id.send_button)
        assertEquals(video, sentEmail()!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // Browse opens the picker at once; its video replaces the camera's
        v.click(R.id.browse_mode)
        val picker = shadowOf(main).nextStartedActivity
        // The picker asks for any video type.
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.action to picker.type)
        val picked = Uri.parse("content://media/external/video/media/8")
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        v.click(R.id.send_button)
        // The picked video replaces the camera's as the attachment.
        assertEquals(picked, sentEmail()!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
