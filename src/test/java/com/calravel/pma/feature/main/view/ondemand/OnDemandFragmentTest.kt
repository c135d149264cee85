/*
 * Checks the main screen's On demand page under Robolectric against a stub server that serves the
 * program overview, streams and PBS data. open passes the start flow, builds MainActivity and
 * routes to OnDemandFragment, idling the main looper so the fragment transaction runs. The row
 * helpers bind every adapter position into a fresh holder, so rows off screen are read too. Tests
 * click rows to move between programs, segments and shows, and follow the activities those clicks
 * start through StartFlow.next. The server starts once per test instance and is closed after each
 * test.
 */
package com.calravel.pma.feature.main.view.ondemand

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.pbs.mm.ui.ShowActivity
import com.calravel.pma.feature.player.Player
import com.calravel.player.SbtPlayer
import com.calravel.rbm.data.Segment
import com.calravel.stubs.StubServer
import com.calravel.stubs.addPbs
import com.calravel.stubs.addStreams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class OnDemandFragmentTest {

    /**
     * Started when the test instance is made; a route added in a test, as in the error test, takes
     * effect for requests the page makes after it.
     */
    private val server = StubServer().addStreams().addPbs().start()

    @After
    fun tearDown() = server.close()

    /** The main screen, past the start gate, on the On demand page. */
    private fun open(): MainActivity {
        StartFlow.start(server)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        App.ctx().navigation.router.navigate(OnDemandFragment::class.java)
        shadowOf(getMainLooper()).idle()
        return main
    }

    /**
     * The fragment now in the content frame; the cast fails the test if another page shows.
     */
    private fun page(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content_frame) as OnDemandFragment

    /** Each row of the list, bound as the list binds it. */
    private fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        val adapter = list.adapter!!
        // Creates a holder for each position with that position's view type and binds it without
        // layout; these views are not in the list, but their click listeners are the ones the
        // adapter set, so clicking them drives the page.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Header rows are plain TextViews; other rows show their text in R.id.title.
     */
    private fun texts(main: MainActivity) = rows(main).map { (it as? TextView ?: it.findViewById(R.id.title)).text.toString() }

    /**
     * Empty until the overview is in, which is what the await polls for.
     */
    private fun await(main: MainActivity) = StartFlow.await { texts(main).takeIf { it.isNotEmpty() } }

    private fun row(main: MainActivity, text: String) = rows(main).first { text == (it as? TextView ?: it.findViewById(R.id.title)).text.toString() }

    @Test
    fun listsTheProgramsInEachSortWithLetterSectionsForAll() {
        val main = open()
        val station = App.ctx().model().liveSelectedStation!!.name
        // The default sort starts with the station's name and two programs, then every program
        // under a letter header, with 1A last under #.
        assertEquals(listOf(station, "Art Beat", "Morning Edition", "A", "All Things Considered", "Art Beat",
            "M", "Morning Edition", "T", "Think", "#", "1A"), await(main))

        // Opens the sort dialog through the menu item, picks the entry at which, and idles so the
        // list is rebuilt.
        fun sort(which: Int) {
            page(main).onOptionsItemSelected(RoboMenuItem(R.id.menu_sort))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
            shadowOf(getMainLooper()).idle()
        }
        sort(1)
        assertEquals(listOf("Think", "All Things Considered", "Morning Edition", "1A", "Art Beat"), texts(main))
        sort(2)
        assertEquals(listOf("All Things Considered", "Morning Edition", "Think", "1A", "Art Beat"), texts(main))
        // The chosen index, 2, is stored in the settings.
        assertEquals("kept in the settings", 2, App.getSettings().onDemandSortMethod.get())

        // The grid menu item swaps the list's layout manager.
        page(main).onOptionsItemSelected(RoboMenuItem(R.id.menu_grid))
        shadowOf(getMainLooper()).idle()
        assertTrue(main.findViewById<RecyclerView>(R.id.list).layoutManager is GridLayoutManager)
    }

    @Test
    fun aProgramsSegmentOpensItsDetailsWhichPlayIt() {
        val main = open()
        await(main)
        // A program's row replaces the list with its segments, led by a back row.
        row(main, "Think").performClick()
        val segments = texts(main)
        assertEquals("‹ Think", segments[0])
        // grouped by week, as the program's grouping style says
        val (weeks, titles) = segments.drop(1).partition { it.startsWith("Week ") }
        assertEquals(listOf("Voices of the river", "Reading the sky"), titles)
        // Week headers sit at positions 1 and 3, each followed by one segment at 2 and 4.
        assertEquals(segments.toString(), listOf(1, 3), weeks.map(segments::indexOf))

        row(main, "Voices of the river").performClick()
        val intent = StartFlow.next(main)
        assertEquals(SegmentDetailsActivity::class.java.name, intent.component!!.className)
        val details = Robolectric.buildActivity(SegmentDetailsActivity::class.java, intent).setup().get()
        val shown = StartFlow.texts(details.window.decorView)
        assertTrue(shown.toString(), "Voices of the river" in shown && shown.any { "2026" in it })

        val played = mutableListOf<Segment>()
        val states = mutableListOf<SbtPlayer.PlaybackState>()
        App.getAudioService().addCallback(object : Player.Callback {
            // Records each segment handed to the player, however often.
            override fun onSwitchToOnDemand(segment: Segment) { played += segment }
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) { states += state }
        })
        details.findViewById<View>(R.id.play).performClick()
        // the player's thread waits on the test clock, which frames only happen to move: move it here
        StartFlow.until("READY", 30) { SbtPlayer.PlaybackState.READY in states }
        // Every switch was to this segment's audio alone.
        assertEquals(setOf("${server.baseUrl}/od/3031.wav"), played.map { it.audioUrl }.toSet())

        // back on the page, the program's row leads back to the programs
        row(main, "‹ Think").performClick()
        // The back row restores the program list.
        assertEquals("Art Beat", texts(main)[1])
    }

    @Test
    fun aProgramThatIsAPbsShowOpensTheShowWithItsSeasons() {
        val main = open()
        await(main)
        // This program is also a PBS show, so its row starts ShowActivity.
        row(main, "Art Beat").performClick()
        val show = Robolectric.buildActivity(ShowActivity::class.java, StartFlow.next(main)).setup().get()
        StartFlow.await { show.findViewById<TextView>(R.id.season_title).takeIf { it.text.toString() == "Season 3" } }
        // The list stays on the programs behind the show screen.
        assertEquals("Art Beat", texts(main)[1])
    }

    @Test
    fun theOverviewFailingShowsTheErrorState() {
        // The overview request answers 500 before the page first loads it.
        server.route("/v2/stations/5/progseg.xml") { StubServer.send(it, 500, "broken".toByteArray()) }
        val main = open()
        StartFlow.await { main.findViewById<View>(R.id.error).takeIf { it.isShown } }
        // The progress view is hidden and no rows are bound.
        assertFalse(main.findViewById<View>(R.id.progress).isShown)
        assertTrue(texts(main).isEmpty())
    }

    @Test
    fun shareFromTheDetailsSendsTheSegmentsCaptionAndLink() {
        val main = open()
        await(main)
        row(main, "Think").performClick()
        row(main, "Voices of the river").performClick()
        val intent = StartFlow.next(main)
        val details = Robolectric.buildActivity(SegmentDetailsActivity::class.java, intent).setup().get()
        details.onOptionsItemSelected(RoboMenuItem(R.id.menu_share))
        // The share menu item opens a list dialog of share methods.
        val dialog = StartFlow.await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        val methods = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("E-mail", "Text message", "Bookmark", "More…"), methods)

        // More… starts a chooser that wraps the send intent.
        shadowOf(dialog).clickOnItem(methods.indexOf("More…"))
        val chooser = shadowOf(details).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The text joins the segment's title, its program's name and its story link.
        assertEquals("Listen to Voices of the river from Think ${server.baseUrl}/stories/3031", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
