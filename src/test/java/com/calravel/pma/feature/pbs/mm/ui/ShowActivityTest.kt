/*
 * Robolectric tests of ShowActivity against a stub server with PBS routes. open starts the app's
 * flow, launches the show page and waits until its three galleries (episodes, clips, specials)
 * have all filled. cards reads a gallery by creating and binding a holder for each adapter
 * position, so tests see every item whatever is laid out on screen. The tests then check the
 * galleries and season list, paging at the gallery's end, switching seasons, and an episode
 * starting the player.
 */
package com.calravel.pma.feature.pbs.mm.ui

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.feature.main.view.VideoPlayerActivity
import com.calravel.stubs.StubServer
import com.calravel.stubs.addPbs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShowActivityTest {

    /**
     * Each test instance gets its own started server, and tearDown closes it after each test.
     */
    private val server = StubServer().addPbs().start()

    @After
    fun tearDown() = server.close()

    private fun open(): ShowActivity {
        // StartFlow.start has to run before the activity is built, because the show page depends
        // on the state the app's start flow leaves behind.
        StartFlow.start(server)
        val show = Robolectric.buildActivity(ShowActivity::class.java, ShowActivity.starter("the-show", "Gardens")).setup().get()
        // Drains every activity already queued, so StartFlow.next later sees only the one the test
        // triggers.
        while (shadowOf(show).nextStartedActivity != null) Unit  // the start's own
        // the galleries fill apart: the episodes, then their clips; the specials on their own
        StartFlow.await { show.takeIf { listOf(R.id.episodes, R.id.clips, R.id.specials).all { cards(show, it).isNotEmpty() } } }
        return show
    }

    /** The gallery's cards (their titles, "more" for the load-more footer; Passport ones marked), as its adapter makes them. */
    private fun cards(show: ShowActivity, panel: Int): List<String> {
        val grid = show.findViewById<View>(panel).findViewById<RecyclerView>(R.id.grid)
        // A gallery whose adapter is not set yet counts as empty rather than failing.
        val adapter = grid.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(grid, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            val passport = holder.itemView.findViewById<View>(R.id.passport)?.visibility == View.VISIBLE
            (holder.itemView.findViewById<TextView>(R.id.text)?.text?.toString() ?: "more") + if (passport) " (Passport)" else ""
        }
    }

    private fun seasonPicker(show: ShowActivity): AlertDialog {
        // Clicking the season selector opens an AlertDialog, and the latest dialog Robolectric saw
        // is taken as that picker.
        show.findViewById<View>(R.id.season_select).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun showsTheShowItsSeasonsFromEveryPageAndMoreEpisodesAtTheGalleryEnd() {
        val show = open()
        assertTrue(StartFlow.texts(show.findViewById(R.id.show)).contains("Gardens of Texas"))
        // The first page holds two episodes and ends in the load-more footer.
        assertEquals(listOf("Roses: full episode", "Herbs: full episode (Passport)", "more"), cards(show, R.id.episodes))
        assertEquals(listOf("Pruning roses"), cards(show, R.id.clips))
        assertEquals(listOf("The Spring Show"), cards(show, R.id.specials))
        assertEquals("Season 3", show.findViewById<TextView>(R.id.season_title).text.toString())
        val seasons = seasonPicker(show).listView.adapter
        // "Recent" comes first, then the seasons newest first.
        assertEquals(listOf("Recent", "Season 3", "Season 2", "Season 1"), (0 until seasons.count).map { seasons.getItem(it).toString() })

        // scrolled to its end, the gallery loads the next page of episodes
        show.findViewById<View>(R.id.episodes).findViewById<RecyclerView>(R.id.grid).scrollToPosition(2)
        StartFlow.await {
            // Each poll advances the main looper 16 ms so posted scroll and load work runs. The
            // wait ends once the footer has gone and three episodes show.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16))
            cards(show, R.id.episodes).takeIf { it.size == 3 && "more" !in it }
        }
        assertEquals(listOf("Roses: full episode", "Herbs: full episode (Passport)", "Bulbs: full episode"), cards(show, R.id.episodes))
    }

    @Test
    fun anotherSeasonReloadsTheGalleriesAndAnEpisodeOpensThePlayer() {
        val show = open()
        // Index 2 in the list is "Season 2": index 0 is "Recent" and index 1 is "Season 3".
        seasonPicker(show).listView.performItemClick(null, 2, 2)
        StartFlow.await { cards(show, R.id.episodes).takeIf { it == listOf("Cactus: full episode") } }
        assertEquals("Season 2", show.findViewById<TextView>(R.id.season_title).text.toString())
        // Season 2 has no clips, so that gallery must empty out rather than keep Season 3's.
        StartFlow.await { cards(show, R.id.clips).takeIf { it.isEmpty() } }

        val grid = show.findViewById<View>(R.id.episodes).findViewById<RecyclerView>(R.id.grid)
        // Binds the first episode card, view type 0, so it can be clicked.
        val holder = grid.adapter!!.createViewHolder(grid, 0).also { grid.adapter!!.bindViewHolder(it, 0) }
        holder.itemView.performClick()
        assertEquals(VideoPlayerActivity::class.java.name, StartFlow.next(show).component!!.className)
    }
}
