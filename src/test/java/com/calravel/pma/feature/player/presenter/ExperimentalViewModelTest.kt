/*
 * Checks that choosing another live player type through ExperimentalViewModel changes how the next
 * live playback is played. The test plays live with the default tweaked player until it reports a
 * live edge, stops, then selects ExoPlayer. A second view model instance under its own key must
 * report the same type, so the selection is not kept per instance. ExoPlayer playback then reports
 * no time to live, and the finally block puts the default type back.
 */
package com.calravel.pma.feature.player.presenter

import com.calravel.StartFlow.until
import androidx.lifecycle.ViewModelProvider
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType
import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentalViewModelTest {

    /**
     * The rule runs a stream server for the test, and its base URL builds the station's stream
     * address.
     */
    @get:Rule
    val streams = LiveRadio.StreamServer()
    private val server = streams.server

    @Test
    fun anotherLivePlayerTypePlaysTheNextLivePlayback() {
        streams.startApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[ExperimentalViewModel::class.java]
        val player = App.ctx().player()
        player.setLiveDataAndSwitch(LiveRadio.station("${server.baseUrl}/stream/live"))
        // The tweaked player is the type in effect before any selection.
        assertEquals(LivePlayerFactoryType.SBT_PLAYER_TWEAKED, vm.currentPlayerType.value)
        player.playLive()
        // A time to live of zero or more shows that the tweaked player has a live edge in its own
        // buffer.
        until("live playback in the RAM buffer") { player.isPlaying && player.underlyingLocalPlayer.timeToLive >= 0 }
        player.stop()

        vm.selectPlayer(LivePlayerFactoryType.EXO_PLAYER)
        try {
            // The "another" key gives a new instance in the same store, so its value must come
            // from shared state.
            assertEquals(LivePlayerFactoryType.EXO_PLAYER, ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, activity.defaultViewModelCreationExtras)
                .get("another", ExperimentalViewModel::class.java).currentPlayerType.value)
            player.playLive()
            // ExoPlayer on the stream: no buffer of its own, so no live edge
            until("live playback by ExoPlayer") { player.isPlaying }
            assertEquals(C.TIME_UNSET, player.underlyingLocalPlayer.timeToLive)
        } finally {
            player.stop()
            // Restoring the default in finally keeps a failed assertion from leaving ExoPlayer
            // selected.
            vm.selectPlayer(LivePlayerFactoryType.SBT_PLAYER_TWEAKED)
        }
    }
}
