package com.calravel.pma.feature.main.view.live

import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.activity.InitialActivity
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Station 5's Playlist and Schedule sections on the live page, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class LiveSectionsTest {

    private val server = StubServer()
    private var nowPlaying = -1

    @After
    fun tearDown() {
        App.ctx().nowPlayingLiveData().stop(nowPlaying)
        server.close()
    }

    private fun startMain(): MainActivity {
        server.start()
        StartFlow.point(server)
        Robolectric.buildActivity(InitialActivity::class.java).setup()
        StartFlow.await { App.ctx().initialization.state.hasComplete().takeIf { it } }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private inline fun <reified T> adapter(a: MainActivity): T = StartFlow.await {
        val list = a.findViewById<RecyclerView>(R.id.live_sections)
        (0 until list.childCount).firstNotNullOfOrNull { (list.getChildViewHolder(list.getChildAt(it)) as RssHolder).list.adapter as? T }
    }

    @Test
    fun thePlaylistSectionShowsTheStationsSongsInTheTemplatesLines() {
        val a = startMain()
        val playlist = adapter<PlaylistAdapter>(a)
        // the station's now-playing feed (stub np/5.json) reports the song on the air
        nowPlaying = App.ctx().nowPlayingLiveData().checkAndSwitch(App.ctx().model().liveSelectedStation, -1)
        StartFlow.await { playlist.itemCount.takeIf { it > 0 } }
        assertEquals("Water Music: Suite No. 2\nAcademy of St Martin in the Fields\nGeorge Frideric Handel · Handel: Water Music",
            playlist.getItem(0))
    }
}
