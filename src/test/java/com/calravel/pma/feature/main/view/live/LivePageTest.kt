/*
 * Drives the main screen under Robolectric against a local stub server. It checks the live page's
 * sections, category chips, station tabs and item clicks, and the news page's list. Each test
 * passes the start flow with the server's address before MainActivity is built. The helpers read
 * back what the page shows from its RecyclerViews, tab strip and dialogs, and poll with
 * StartFlow.await until the feeds, which load asynchronously, are in. The app keeps the server and
 * the audio service for the whole test, so tearDown stops playback and closes the server after
 * each one.
 */
package com.calravel.pma.feature.main.view.live

import android.app.AlertDialog
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.news.NewsFragment
import com.calravel.pma.BUNDLE_KEY_LAUNCH_ARGS
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.PagedTabsView
import com.calravel.pma.feature.main.view.VideoPlayerActivity
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.presenter.SeekBarViewModel
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.SeekBarState
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.main.view.WebActivity
import com.calravel.stubs.StubServer
import com.calravel.stubs.Streams
import com.calravel.stubs.addStreams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The live and news pages as the drawer opens them, against the stub server's station 5 and its feeds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class LivePageTest {

    /**
     * Made fresh for each test instance, so a route that a test changes, such as the failing arts
     * feed, affects only that test's server.
     */
    private val server = StubServer().addStreams()
    /**
     * The News feed's five story titles in feed order; both the News section's expectation and the
     * news page test are checked against them.
     */
    private val stories = listOf("Council passes the city budget", "Schools open a week late", "Heat advisory through the weekend",
        "New bus routes start Monday", "Farmers market moves indoors")

    @After
    fun tearDown() {
        // Stops whatever a test left playing before the server that serves its audio closes; the
        // safe call skips this when there is no audio service.
        App.getAudioService()?.stop()
        server.close()
    }

    private fun startMain(): MainActivity {
        // Must run before the activity is built, since it takes the started server's address;
        // setup() then takes the activity through create, start and resume.
        StartFlow.start(server.start())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The sections' titles and items once the feeds named in [loaded] are in. */
    private fun live(a: MainActivity, loaded: Int): Map<String, List<String?>?> = StartFlow.await {
        // The block yields null until exactly the loaded number of sections hold an item grid.
        // With four loaded out of seven sections, the three without an RssGridAdapter map to null.
        // Sections with the same title would collapse into one key.
        liveSections(a).takeIf { s -> s.count { it.items() != null } == loaded }?.associate { it.title() to it.items() }
    }

    /**
     * The chips sit in the first child of the holder's chips container; they are returned in
     * order, e.g. All, Local, Weather, Arts for Top stories.
     */
    private fun chips(h: RssHolder) = (h.chips.getChildAt(0) as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    private fun tab(a: MainActivity, name: String): View {
        // The tab strip is the PagedTabsView's first child; single() fails the test if no tab, or
        // more than one, carries the name.
        val strip = a.findViewById<PagedTabsView>(R.id.live_tabs).getChildAt(0) as ViewGroup
        return (0 until strip.childCount).map { strip.getChildAt(it) as TextView }.single { it.text == name }
    }

    /**
     * Depth-first search that includes the root and returns the first view of the type in child
     * order, or null when none is found.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? =
        if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * Runs the tasks posted to the main looper that are due now, without moving the clock on.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    @Test
    fun theLivePageShowsTheStationsSectionsWithTheirFeedsItems() {
        val a = startMain()
        // Four feeds are in: Top stories, Arts, News and Our sponsors. The empty titles are items
        // without one, such as the ad in News and the two sponsor items.
        assertEquals(
            mapOf(
                "Top stories" to listOf("Morning interview: the new library", "Storm closes the coast road",
                    "Jazz festival lineup announced", "Video: the river cleanup"),
                "Arts" to listOf("Gallery night returns downtown", "The symphony's new season"),
                // the campaign's ad after every four stories
                "News" to stories.take(4) + "" + stories[4],
                "On KCRV TV today" to null,
                "Our sponsors" to listOf("", ""),
                "Recently played" to null,
                "Today's schedule" to null
            ),
            live(a, 4)
        )
        assertEquals("Calravel Public Radio", a.findViewById<TextView>(R.id.live_station).text.toString())
        assertTrue(tab(a, "Calravel Jazz").isShown)
        // Impressions are read back from the log under the analytics tag; at least one is
        // required, and every one must name the campaign and the sponsors section.
        val impressions = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("underwriting_impression") }
        assertTrue(impressions.toString(), impressions.isNotEmpty() && impressions.all { "Spring drive" in it && "Our sponsors" in it })
    }

    @Test
    fun aCategoryChipFiltersItsSectionAndAllRestoresIt() {
        val a = startMain()
        live(a, 4)
        // first() is Top stories, the first section in order.
        val top = liveSections(a).first()
        assertEquals(listOf("All", "Local", "Weather", "Arts"), chips(top).map { it.text.toString() })
        // Index 2 is Weather, which leaves the single weather story.
        chips(top)[2].performClick()
        assertEquals(listOf("Storm closes the coast road"), StartFlow.await { top.items()?.takeIf { it.size == 1 } })
        // a rebind keeps the chosen category
        a.findViewById<RecyclerView>(R.id.live_sections).adapter!!.notifyItemChanged(0)
        idle()
        val again = StartFlow.await { liveSections(a).first().takeIf { it.items()?.size == 1 } }
        // The chip still checked after the rebind must be Weather.
        assertTrue(chips(again)[2].let { it is android.widget.Checkable && it.isChecked })
        chips(again)[0].performClick()
        // All, at index 0, brings back the four Top stories.
        assertEquals(4, StartFlow.await { again.items()?.size?.takeIf { it == 4 } })
    }

    @Test
    fun aTabWithChildStationsOpensItsPickerAndAPickSelectsThatStationForLive() {
        val a = startMain()
        live(a, 4)
        // Builds each row through the dialog's adapter directly, so every row is checked whether
        // or not the list has laid it out.
        fun picker(): List<CheckedTextView> {
            val list = find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, ListView::class.java)!!
            return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as CheckedTextView }
        }
        // This tab has child stations, so a click opens their picker rather than selecting one.
        tab(a, "Calravel Jazz").performClick()
        idle()
        assertEquals(listOf("Calravel Jazz", "Calravel Jazz HD1", "Calravel Jazz HD2"), picker().map { it.text.toString() })
        // Live is on none of these stations yet, so no row is checked.
        assertTrue(picker().none { it.isChecked })
        val list = find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, ListView::class.java)!!
        // Picks position 1, HD1, which the next lines expect to be station 10.
        list.performItemClick(null, 1, 0)
        idle()
        assertEquals(10, App.ctx().model().liveSelectedStation!!.id)
        assertEquals("Calravel Jazz HD1", a.findViewById<TextView>(R.id.live_station).text.toString())
        assertTrue(tab(a, "Calravel Jazz").isSelected)
        assertTrue("station 10 has no sections", liveSections(a).isEmpty())

        // the page opened again starts on the live station: its picker shows it chosen
        App.ctx().navigation.router.navigate(NewsFragment::class.java)
        // Going to the news page and back builds the live page again from the model's selected
        // station.
        idle()
        App.ctx().navigation.router.navigate(LiveFragment::class.java)
        idle()
        assertTrue(tab(a, "Calravel Jazz").isSelected)
        tab(a, "Calravel Jazz").performClick()
        idle()
        // Only row 1, HD1, is checked.
        assertEquals(listOf(false, true, false), picker().map { it.isChecked })
    }

    @Test
    fun aClickPlaysTheSegmentsAudioOrOpensItsVideoOrPage() {
        StartFlow.start(server.start())
        // The controller is kept, unlike in startMain, because the test later pauses, stops and
        // restarts the main screen around the web page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        live(a, 4)
        // Scrolls the section's inner list to the item, then measures and lays it out at its
        // current size so the holder for that position exists; !! fails the test if it still
        // doesn't.
        fun click(section: Int, item: Int) = liveSections(a)[section].list.let {
            it.scrollToPosition(item)
            it.measure(View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY))
            it.layout(it.left, it.top, it.right, it.bottom)
            it.findViewHolderForAdapterPosition(item)!!.itemView.performClick()
        }
        // Takes the next started activity, checks that it is WebActivity, and returns the URI from
        // its launch arguments.
        fun opened() = StartFlow.next(a).let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            it.getParcelableExtra<WebActivity.Arguments>(BUNDLE_KEY_LAUNCH_ARGS)!!.uri.toString()
        }

        val player = App.getAudioService()
        // a tap on an item that its list is rebinding (it has no adapter position yet) does nothing
        liveSections(a)[0].list.let { it.adapter!!.notifyDataSetChanged(); it.getChildAt(0).performClick() }
        // The tap started nothing, so the player has no segment.
        assertNull(player.segment)
        // the story's audio lasts 600 s here: Robolectric's audio track plays 15 s out within a few clock steps
        server.route("/audio/15s.wav") { StubServer.send(it, 200, Streams.wav(600)) }
        // Robolectric's audio track plays a file out within a few milliseconds of looper time: the report that it plays is awaited
        var played = false
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                // Latches true on the first READY state with playWhenReady; later states never
                // reset it.
                played = played || state == SbtPlayer.PlaybackState.READY && playWhenReady
            }
        })
        // Top stories' item 0 is an audio story: the player switches to on-demand mode with that
        // segment.
        click(0, 0)
        assertTrue(player.isOnDemandMode)
        assertEquals("Morning interview: the new library", player.segment!!.title)
        StartFlow.until("playback") { played }

        // Item 1 has a page, which opens in WebActivity.
        click(0, 1)
        assertEquals("${server.baseUrl}/news/storm.html", opened())
        // Item 3 is a video, so VideoPlayerActivity is started with its path instead.
        click(0, 3)
        val video = StartFlow.next(a)
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        assertEquals("${server.baseUrl}/video/10s.mp4", video.getParcelableExtra<VideoPlayerActivity.Arguments>(BUNDLE_KEY_LAUNCH_ARGS)!!.videoPath)
        // Section 4 is Our sponsors; its item 1 opens the sponsor's page and logs a click for the
        // campaign.
        click(4, 1)
        assertEquals("${server.baseUrl}/sponsors/bakery.html", opened())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("underwriting_click") && "Spring drive" in it.msg })

        // a story with a page and audio opens the page with the player bar, whose one Play plays its audio whatever plays
        player.stop()
        LiveRadio.addMp3Decoder()
        val bar = a.findViewById<View>(R.id.playerPlayPause)
        // Clicks the first News story, checks that the intent points at its page, and builds a
        // WebActivity from it; each call opens a new page.
        fun page() = StartFlow.next(a.also { click(2, 0) }).let { story ->
            assertEquals("${server.baseUrl}/news/5001.html", story.getParcelableExtra<WebActivity.Arguments>(BUNDLE_KEY_LAUNCH_ARGS)!!.uri.toString())
            Robolectric.buildActivity(WebActivity::class.java, story).setup()
        }
        // Nothing is on demand after stop, so the main bar's Play starts the live radio; the wait
        // is given the longer limit of 60.
        bar.performClick()
        StartFlow.until("the radio", 60) { player.isLiveMode && player.isPlaying }
        // a page closed without Play leaves the radio, and the main bar's Play starts no story later
        page().apply { get().finish() }.pause().stop().destroy()
        // Pause, then Play: the radio must come back, not the story whose page was opened.
        bar.performClick()
        bar.performClick()
        idle() // the Pause reaches the main bar before the Play
        // Gets a screen's own SeekBarViewModel through its ViewModelProvider, so the main screen's
        // bar state can be read on its own.
        fun state(screen: ComponentActivity) = ViewModelProvider(screen)[SeekBarViewModel::class.java].seekBarState.value
        StartFlow.until("the radio again", 60) { player.isLiveMode && player.isPlaying && state(a) == SeekBarState.SEEK_BAR_STATE_ENABLED }
        // as on a device, the main screen stops while the page shows and starts again before the page stops
        val web = page().also { main.pause().stop() }
        // Before anything plays from it, the page's bar offers Play and names the first story.
        assertEquals(listOf("Play", stories[0]), listOf(R.id.playerPlayPause, R.id.playerNowPlaying).map { web.get().findViewById<TextView>(it).text.toString() })
        // Reset so that the wait below sees the story's own READY, not the radio's.
        played = false
        val pageBar = web.get().findViewById<View>(R.id.playerPlayPause)
        pageBar.performClick()
        // The page's Play swaps the radio for the story's audio.
        assertEquals("${server.baseUrl}/audio/15s.wav", player.segment!!.audioUrl)
        StartFlow.until("the story") { played && player.isOnDemandMode }
        pageBar.performClick()
        // A second click on the page's bar pauses the story.
        assertTrue(player.isPaused)
        web.apply { get().finish() }.pause().also { main.restart().resume() }.stop().destroy()
        assertEquals(stories[0], a.findViewById<TextView>(R.id.playerNowPlaying).text.toString())
        // the main bar follows the story that started and paused while it was stopped: paused on the story's scale with its
        // texts; a drag to the middle and Play play it on from there
        assertEquals(SeekBarState.SEEK_BAR_STATE_PAUSED, state(a))
        val seekBar = a.findViewById<SeekBar>(R.id.playerSeekBar)
        fun texts() = listOf(R.id.playerLeftText, R.id.playerRightText).map { a.findViewById<TextView>(it).text.toString() }
        // 600 is the story's length in seconds as the route above serves it; both texts must read
        // as times, e.g. 5:00 or -5:00.
        StartFlow.until("the story's seek bar") { seekBar.max == 600 && texts().all { it.matches(Regex("-?\\d+:\\d\\d")) } }
        // Half of 600 is 300 s; letting go of the drag seeks the player, whose position is in ms,
        // to within a second of 300_000.
        seekBar.progress = seekBar.max / 2
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertTrue(player.position in 300_000..301_000)
        bar.performClick()
        // Play resumes from the middle, not from the start.
        StartFlow.until("the story from its middle") { player.isPlaying && player.position >= 300_000 }
    }

    @Test
    fun aFeedThatFailsLeavesTheOtherSectionsShown() {
        // The arts feed answers 500, so its section gets no items.
        server.route("/feeds/arts.xml") { StubServer.send(it, 500, "feed down".toByteArray()) }
        val a = startMain()
        // Three feeds load, all but Arts.
        val shown = live(a, 3)
        // All seven sections still show, in their order.
        assertEquals(listOf("Top stories", "Arts", "News", "On KCRV TV today", "Our sponsors", "Recently played", "Today's schedule"), shown.keys.toList())
        assertEquals(null, shown["Arts"])
        assertEquals(4, shown["Top stories"]!!.size)
    }

    @Test
    fun theNewsPageListsTheNewsFeedsStories() {
        val a = startMain()
        App.ctx().navigation.router.navigate(NewsFragment::class.java)
        val texts = StartFlow.await {
            // Waits until the news list has an adapter and bound children, then collects their
            // texts.
            a.findViewById<RecyclerView>(R.id.news_list)?.takeIf { it.adapter != null && it.childCount > 0 }?.let(StartFlow::texts)
        }
        // The filter keeps only the story titles, so other texts don't matter, but the titles must
        // appear in feed order.
        assertEquals(stories, texts.filter { it in stories })
        // A story's description shows as well as its title.
        assertTrue(texts.toString(), "Two routes now run every ten minutes." in texts)
    }
}
