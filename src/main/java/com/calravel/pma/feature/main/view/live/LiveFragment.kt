/*
 * Builds the live page for the live-selected station. onViewCreated wires the section list and the
 * station tabs, then show fills the page. show cancels the old RssGridState list, builds and
 * starts a new one, and notifies Sections, which reads that same list by position. Tab picks come
 * back through onStationSelect into show, and the states are cancelled again when the view goes
 * away.
 */
package com.calravel.pma.feature.main.view.live

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.app.BaseFragment
import com.calravel.pma.feature.main.view.NestedStationPickerController
import com.calravel.pma.feature.main.view.PagedTabsView
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.feature.favorites.entity.FavoriteManager
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout

/**
 * The live page: tabs of the station group's stations (a tab whose station has child stations
 * opens their picker), the live-selected station's name, and one section per layout of that
 * station, in the layouts' order. Picking a station selects it for live and shows its sections.
 */
class LiveFragment : BaseFragment(R.layout.fragment_live), NestedStationPickerController.OnStationSelectListener {

    private var states: List<RssGridState> = emptyList()
    private lateinit var stationName: TextView
    private val sections = Sections()
    private var shown: Station? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionBar?.setTitle(R.string.page_live)
        stationName = view.findViewById(R.id.live_station)
        view.findViewById<RecyclerView>(R.id.live_sections).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = sections
        }
        // Without a live-selected station the page stays empty, with no tabs and no sections.
        val station = model.liveSelectedStation ?: return
        val group = App.ctx().stationService().loadedStationGroup
        if (group != null) {
            val tabs = view.findViewById<PagedTabsView>(R.id.live_tabs)
            tabs.titles = group.firstLevelStations.map { it.name }
            tabs.notifyDataSetChanged()
            NestedStationPickerController(tabs, group, group.stations.indexOf(station)).listener = this
        }
        show(station)
    }

    override fun onStationSelect(station: Station) = show(station)

    override fun onResume() {
        super.onResume()
        // The shown station's sections are rebuilt on resume only when the favorite manager's
        // check returns true.
        if (FavoriteManager.hacks.shouldUpdateUiOnLiveFragment()) shown?.let { show(it) }
    }

    private fun show(station: Station) {
        shown = station
        stationName.text = station.name
        // Loads still running for the previous station are stopped before their states are
        // replaced.
        states.forEach { it.cancel() }
        val layouts = station.stationLayouts.sorted().filter { RssHolder.isShown(it) }.toMutableList()
        // The Favorite section shows while favorites are enabled and kept, at the place chosen in their settings.
        val favorites = Dependencies.get().favoriteManager()
        layouts.firstOrNull { it.layoutType.equals(StationLayout.STATION_LAYOUT_TYPE_FAVORITE, ignoreCase = true) }?.let {
            val at = layouts.indexOf(it)
            layouts.remove(it)
            if (favorites.isEnabled && favorites.favorites.isNotEmpty())
                // Example: with 4 layouts and Favorite at index 2, removing it leaves 3; a
                // negative layoutPosition puts it back at 2, while a layoutPosition of 7 is capped
                // to 3, the end. When favorites are disabled or empty, the section is dropped.
                layouts.add(if (favorites.layoutPosition < 0) at else favorites.layoutPosition.coerceAtMost(layouts.size), it)
        }
        states = layouts.map { RssGridState(station, it) }
        states.forEach { it.execute() }
        sections.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        states.forEach { it.cancel() }
        super.onDestroyView()
    }

    private inner class Sections : RecyclerView.Adapter<RssHolder>() {
        override fun getItemCount() = states.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RssHolder(layoutInflater.inflate(R.layout.item_live_section, parent, false))

        override fun onBindViewHolder(holder: RssHolder, position: Int) = holder.bind(states[position])

        /**
         * A recycled holder hands its scroll position back to its state before it is reused.
         */
        override fun onViewRecycled(holder: RssHolder) = holder.unbind()
    }
}
