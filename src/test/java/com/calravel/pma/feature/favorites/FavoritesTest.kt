package com.calravel.pma.feature.favorites

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.news.NewsFragment
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.main.view.live.items
import com.calravel.pma.feature.main.view.live.liveSections
import com.calravel.pma.feature.main.view.live.title
import com.calravel.rbm.data.Program
import com.calravel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live page's Favorite section (station 5's fifth layout) over the kept favorites, and their settings page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class FavoritesTest {

    private val server = StubServer()

    @After
    fun tearDown() = server.close()

    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>

    private fun startMain(): MainActivity {
        // The app is started against the stub server before the main activity is built.
        StartFlow.start(server.start())
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main.get()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun open(page: Class<out androidx.fragment.app.Fragment>) {
        App.ctx().navigation.router.navigate(page)
        idle()
    }

    /** The sections' titles and items once all are in. */
    private fun live(a: MainActivity): List<List<String?>> = StartFlow.await {
        // the sections of items (not the playlist's or the schedules')
        val items = liveSections(a).filter { it.title() !in setOf("On KCRV TV today", "Recently played", "Today's schedule") }
            .map { it.items() }
        // A section still without its items counts as not in yet, so the wait goes on.
        items.takeIf { it.isNotEmpty() && null !in it }?.map { it!! }
    }

    private fun favorite(title: String) =
        FavoriteItem(null, null, Program().also { it.title = title; it.id = title.length }, 5, "Calravel Public Radio")

    /**
     * The favorite section is picked out by its contents, since an empty one is not shown.
     */
    private fun withFavorites(a: MainActivity) = live(a).filter { "Morning Edition" in it || "Fresh Air" in it }

    @Test
    fun aFavoriteAddedShowsInTheFavoriteSectionAndSurvivesARestart() {
        val a = startMain()
        assertEquals(emptyList<List<String?>>(), withFavorites(a))
        Dependencies.get().favoriteManager().store(listOf(favorite("Morning Edition")))
        // Leaving the live page and coming back rebuilds it, so it reads the favorites just
        // stored.
        open(NewsFragment::class.java)
        open(LiveFragment::class.java)
        assertEquals(listOf(listOf("Morning Edition")), withFavorites(a))
        // the section keeps its place in the station's order, between News and Our sponsors
        assertEquals(listOf("Morning Edition"), live(a)[3])
        // The favorites shown after a recreate come from the store, not from the old views.
        main.recreate()
        idle()
        assertEquals(listOf(listOf("Morning Edition")), withFavorites(main.get()))
    }

    @Test
    fun aFavoriteRemovedInSettingsIsGoneFromTheLivePage() {
        val a = startMain()
        Dependencies.get().favoriteManager().store(listOf(favorite("Morning Edition"), favorite("Fresh Air")))
        open(FavoriteSettingFragment::class.java)
        val rows = a.findViewById<ViewGroup>(R.id.favorites_list)
        fun row(i: Int) = rows.getChildAt(i)
        // Moving the second row up swaps it with the first, so Fresh Air leads.
        row(1).findViewById<View>(R.id.favorite_up).performClick()
        assertEquals("Fresh Air", row(0).findViewById<TextView>(R.id.favorite_title).text.toString())
        // Row 1 is now Morning Edition, and removing it leaves one row.
        row(1).findViewById<View>(R.id.favorite_remove).performClick()
        assertEquals(1, rows.childCount)
        open(LiveFragment::class.java)
        assertEquals(listOf(listOf("Fresh Air")), withFavorites(a))
    }
}
