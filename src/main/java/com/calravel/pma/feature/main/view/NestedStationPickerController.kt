package com.calravel.pma.feature.main.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.calravel.R
import com.calravel.commons.android.util.Ui
import com.calravel.commons.extension.androidx.core.getColorCompat
import com.calravel.model.entity.StationGroup
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo
import com.calravel.rbm.data.Station
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * A controller for showing a station picker dialog which allows to select a child station
 * of a [PagedTabsView] tab.
 */
class NestedStationPickerController(
        private val stationIndicator: PagedTabsView,
        private val stationGroup: StationGroup,
        initialStationIndex: Int) : PagedTabsView.OnTabClickListener, PagedTabsView.OnTabSelectListener {

    // ─── External API ────────────────────────────────────────────────────────────────────────────

    /**
     * Set a [OnStationSelectListener] for [NestedStationPickerController].
     */
    var listener: OnStationSelectListener? = null

    // ─── Collaborators ───────────────────────────────────────────────────────────────────────────

    /** Android Context */
    private val context: Context
    /** Obtained via Hilt entry point. */
    private val selectedChannelIdRepo: SelectedChannelIdRepo

    // ─── Instance State ──────────────────────────────────────────────────────────────────────────

    /** ID of the last selected station.  */
    private var selectedId = 0

    init {
        context = stationIndicator.context
        selectedChannelIdRepo =
            EntryPointAccessors
                .fromApplication(context, InjectionEntryPoint::class.java)
                .injectChannelSelectionState()

        // The initial index points into the full group, so its first-level parent is looked up to
        // pick the tab.
        val initialStation = stationGroup.get(initialStationIndex)
        selectedId = initialStation.id
        // The initial selection goes to the repo too, so the player holds the live station from the start.
        selectedChannelIdRepo.setSelectedChannelId(selectedId)
        val selectedStation = stationGroup.searchParent(initialStation)
        stationIndicator.setSelectedTabIndex(stationGroup.firstLevelStations.indexOf(selectedStation))
        // Listeners are set after the initial tab index, so the initial selection does not reach
        // performSelectStation.
        stationIndicator.setOnTabClickListener(this)
        stationIndicator.setOnTabSelectListener(this)
    }

    override fun onTabClick(position: Int): Boolean {
        val parentStation: Station = stationGroup.firstLevelStations.get(position)
        val children: MutableList<Station>? = stationGroup.getChildStationsFor(parentStation)
        // A tab with one child or none returns false and falls through to normal tab selection;
        // only real choices open the picker.
        if (children!!.size <= 1) {
            return false
        } else {
            // Returning true marks the click as handled, so the tab is not selected until a child
            // is picked in the dialog.
            showChildrenPicker(position, children)
            return true
        }
    }

    override fun onTabSelect(position: Int) {
        // A plain tab select reports the first-level station itself, not any of its children.
        val station = stationGroup.firstLevelStations[position]!!
        performSelectStation(station)
    }

    /**
     * Shows a dialog listing [children]; picking one selects tab [tabPosition] and that station.
     */
    private fun showChildrenPicker(tabPosition: Int, children: MutableList<Station>) {
        val context: Context? = stationIndicator.context

        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(createTitle(context!!), MATCH_PARENT, Ui.dp2px(context, 72f))
        mainLayout.addView(createDivider(context), MATCH_PARENT, Ui.dp2px(context, 1f))
        val listView = createListView(context)
        mainLayout.addView(listView, MATCH_PARENT, MATCH_PARENT)

        // The adapter gets the last selected id so the currently chosen child can be shown as
        // selected.
        val adapter = NestedStationPickerAdapter(context, selectedId, children)
        listView.setAdapter(adapter)

        // Preconfigure dialog instance for `.show()`
        val dialog: AlertDialog = AlertDialog.Builder(context)
                .setView(mainLayout)
                .create()

        listView.setOnItemClickListener { _, _, itemIndex, _ ->
            val station = adapter.getItem(itemIndex)
            // Tab index is set and the view refreshed before notifying, so listeners see the
            // matching tab.
            stationIndicator.setSelectedTabIndex(tabPosition)
            stationIndicator.notifyDataSetChanged()
            performSelectStation(station)
            dialog.dismiss()
        }
        dialog.show()

        // Set fixed width after `.show()`
        val res = context.resources
        // Window size is applied after show(), because the dialog window takes its own layout when
        // shown; WRAP_CONTENT keeps the height fitted to content.
        dialog.getWindow()!!.setLayout(res.getDimensionPixelOffset(R.dimen.stream_popup_width), WRAP_CONTENT)
    }

    /**
     * Notifies [listener] and stores the selected station id in
     * [selectedChannelIdRepo].
     */
    fun performSelectStation(station: Station) {
        // The listener runs before selectedId and the repo change, so during the callback they
        // still hold the previous station.
        listener?.onStationSelect(station)

        selectedId = station.id
        // Every selection is written to the repo, including repeats of the same station.
        selectedChannelIdRepo.setSelectedChannelId(selectedId)
    }

    // ─── View Builder ────────────────────────────────────────────────────────────────────────────
    // NOTE: following happens instead of xml file parsing ─────────────────────────────────────────

    private fun createTitle(context: Context): TextView {
        val title = TextView(context)
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        title.setText(R.string.select_a_stream)
        title.setBackgroundColor(context.getColorCompat(R.color.stream_popup_title_bg_mask))
        title.setTextColor(context.getColorCompat(R.color.stream_popup_title_text))
        title.setGravity(Gravity.CENTER)
        return title
    }

    private fun createDivider(context: Context): View {
        val dividerView = View(context)
        dividerView.setBackgroundColor(context.getColorCompat(R.color.stream_popup_title_divider))
        return dividerView
    }

    private fun createListView(context: Context): ListView {
        val listView = ListView(context)
        listView.setBackgroundColor(context.getColorCompat(R.color.stream_popup_background))
        listView.setDivider(ColorDrawable(context.getColorCompat(R.color.stream_popup_item_divider)))
        listView.setDividerHeight(Ui.dp2px(context, 1f))
        return listView
    }

    interface OnStationSelectListener {
        /**
         * A callback used with [NestedStationPickerController].
         *
         * @param station
         * a [Station] which has just been selected
         */
        fun onStationSelect(station: Station)
    }

    // ─── Classes ─────────────────────────────────────────────────────────────────────────────────
    /**
     * A sugar for declaring entry points for state-management components obtained via Dagger.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface InjectionEntryPoint {
        fun injectChannelSelectionState(): SelectedChannelIdRepo
    }
}
