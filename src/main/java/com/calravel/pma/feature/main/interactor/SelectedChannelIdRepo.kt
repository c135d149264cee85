package com.calravel.pma.feature.main.interactor

import com.calravel.pma.StationService
import com.calravel.pma.feature.player.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The station (channel) chosen for live listening: choosing one gives it to the app's player as its
 * live station, so the live pages show it and Play plays it.
 */
@Singleton
class SelectedChannelIdRepo @Inject constructor(
    private val player: Player,
    private val stationService: StationService
) {
    /**
     * Stays null until a choice is accepted.
     */
    private val selected = MutableStateFlow<Int?>(null)

    /** The id of the station chosen last, null before any choice. */
    val selectedChannelId: StateFlow<Int?> = selected

    /** Selects the station of the loaded station group with this id; an id not in the group is ignored. */
    fun setSelectedChannelId(id: Int) {
        // With no loaded group, or an id not in it, the flow keeps its last value and the player
        // is left alone.
        val station = stationService.loadedStationGroup?.findById(id) ?: return
        selected.value = id
        // The flow is updated first. The player is called on every accepted choice, the same id
        // again included.
        player.setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(station)
    }
}
