/*
 * Binds one live-page section to an RssGridState through a two-way link: bind resets the views and
 * sets the state's holder to this one, and the state delivers its loaded feed through onResult.
 * onResult picks one of three displays: the schedule table, the playlist list, or a grid or list
 * of feed items with category chips. unbind saves the list's first visible position and pixel
 * offset into the state and drops the link, so a later bind restores the scroll. The companion
 * decides which layouts become sections at all.
 */
package com.calravel.pma.feature.main.view.live

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.alarm.view.CheckAlarmPermissionHelper
import com.calravel.pma.feature.nowplaying.view.schedule.Table
import com.calravel.pma.feature.nowplaying.view.schedule.TableAdapter
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.getKtxTimeZone
import kotlinx.datetime.toJavaZoneId
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import com.calravel.async.AsyncExtra
import com.calravel.commons.android.util.Ui
import com.calravel.pma.common.android.widget.HorizontalChipFilterView
import com.calravel.rbm.data.StationLayout

/**
 * One section of the live page, showing an [RssGridState]: the layout's header title, chips of its
 * items' categories and the items, a row of tiles (rows, when the layout asks for more) or a news
 * river. Its position, scroll and chosen chip go back to the state when the holder leaves it.
 */
class RssHolder(view: View) : RecyclerView.ViewHolder(view), AsyncExtra.Holder<RssGridState> {
    private val title: TextView = view.findViewById(R.id.section_title)
    val chips: HorizontalChipFilterView = view.findViewById(R.id.section_chips)
    val list: RecyclerView = view.findViewById(R.id.section_items)
    val schedule: Table = view.findViewById(R.id.section_schedule)
    /**
     * The state currently shown; null between unbind and the next bind.
     */
    private var state: RssGridState? = null

    init {
        list.addItemDecoration(SpaceItemDecoration(Ui.dp2px(view.context, RssItem.ITEM_SPACING_DP)))
    }

    fun bind(state: RssGridState) {
        // Unbinding first saves the previous state's scroll and clears its link, so that state can
        // no longer deliver into this reused view.
        unbind()
        this.state = state
        val header = state.stationLayout.headerTitle
        title.text = header
        title.isVisible = !header.isNullOrEmpty()
        chips.isVisible = false
        // Views are reset because the holder may have shown a section of another kind.
        list.adapter = null
        schedule.isVisible = false
        schedule.adapter = null
        state.holder = this
    }

    fun unbind() {
        val state = state ?: return
        (list.layoutManager as? LinearLayoutManager)?.let { lm ->
            state.position = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
            // findFirstVisibleItemPosition gives -1 when there are no items, which is saved as 0.
            // The offset is the child's left edge minus the list's left padding: a child at -40
            // with padding 16 saves -56. If that child isn't laid out, 0 is saved.
            state.scrollDx = lm.findViewByPosition(state.position)?.let { it.left - list.paddingLeft } ?: 0
        }
        state.holder = null
        this.state = null
    }

    override fun onResult(state: RssGridState) {
        // A feed that fails leaves its section empty; the error is logged by the state.
        val feed = state.result?.getOrNull() ?: return
        val layout = state.stationLayout
        // Schedule and playlist sections need only a loaded feed; they don't use its items.
        if (state.isSchedule) {
            showSchedule(state)
            return
        }
        if (state.isPlaylist) {
            // The playlist gets a plain vertical list whose adapter loads the station's playlist
            // itself; the saved scroll isn't restored here.
            list.layoutManager = LinearLayoutManager(itemView.context)
            list.adapter = PlaylistAdapter(itemView.context, state.station)
            return
        }
        val adapter = RssGridAdapter(itemView.context, layout, feed.items)
        // News-river sizes show as a vertical list. Any other size becomes a horizontal grid whose
        // span count is the layout's vertical count, at least 1, so a count of 3 gives three rows
        // of tiles.
        val river = layout.displayStyle.displayStyle.size.isForNewsRiver
        list.layoutManager = if (river) LinearLayoutManager(itemView.context)
            else GridLayoutManager(itemView.context, layout.verticalCount.coerceAtLeast(1), RecyclerView.HORIZONTAL, false)
        list.adapter = adapter

        // Chips list the distinct categories across all items in first-seen order; with none, the
        // chip row is hidden.
        val categories = feed.items.flatMap { it.categories.orEmpty() }.distinct()
        chips.items = categories
        chips.isVisible = categories.isNotEmpty()
        // The chip view's own filter listeners are set up first and then wrapped, so the wrappers
        // record the chosen chip in the state and still run the originals.
        chips.setupListenersForFilterable(adapter)
        val select = chips.onItemSelectListener
        val cancel = chips.onCancelListener
        chips.onItemSelectListener = HorizontalChipFilterView.OnItemSelectedListener { item, position ->
            state.filterPos = position
            select?.onItemSelected(item, position)
        }
        chips.onCancelListener = HorizontalChipFilterView.OnCancelListener {
            state.filterPos = -1
            cancel?.onCancel()
        }
        // A chip chosen earlier is checked and applied again, but only if its index still fits the
        // current categories; -1 means none.
        if (state.filterPos in categories.indices) {
            chips.setChecked(state.filterPos, true)
            adapter.filter.filter(categories[state.filterPos])
        }
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(state.position, state.scrollDx)
    }

    /** The day's programs in the schedule grid; tapping a future program's cell offers its reminder. */
    private fun showSchedule(state: RssGridState) {
        // Cell times are read in the station's time zone, or in the device's zone when the station
        // has none.
        val zone = state.station.getKtxTimeZone()?.toJavaZoneId() ?: ZoneId.systemDefault()
        // Passed as a function, so the table can read the current time again later.
        val now = { LocalDateTime.now(zone) }
        schedule.isVisible = true
        schedule.adapter = TableAdapter(now(), state.schedules, now) { cell ->
            val adapter = schedule.adapter ?: return@TableAdapter
            offerProgram(state.station, cell.schedule, cell.title, cell.start.atZone(zone), adapter.isFuture(cell))
        }
    }

    /** A tapped program: added to favorites; for a future one, also its reminder set or cancelled. */
    private fun offerProgram(station: Station, slot: Schedule, title: String, start: ZonedDateTime, future: Boolean) {
        val context = itemView.context
        val alarms = App.ctx().programAlarmManager
        // Whether a reminder exists is read when the dialog opens; it decides both the message and
        // what OK does.
        val set = alarms.hasAlarm(slot.id)
        val dialog = AlertDialog.Builder(context).setTitle(title)
            .setNeutralButton(R.string.schedule_add_favorite) { _, _ ->
                val favorites = Dependencies.get().favoriteManager()
                // A slot without a program can't be stored, so the tap ends here.
                val program = slot.program ?: return@setNeutralButton
                // a program already in the favorites isn't added again
                if (favorites.favorites.none { it.program.id == program.id })
                    favorites.store(favorites.favorites + FavoriteItem(title, null, program, station.id, station.name))
                // the live page, still showing, shows its Favorite section anew
                FragmentManager.findFragment<LiveFragment>(itemView).onStationSelect(station)
            }
            .setNegativeButton(android.R.string.cancel, null)
        // Only future programs get the reminder prompt. OK cancels an existing reminder, or else
        // sets one for the start in epoch milliseconds once the permission check passes.
        if (future) dialog
            .setMessage(context.getString(if (set) R.string.schedule_alarm_cancel else R.string.schedule_alarm_set, title))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (set) alarms.cancelAlarm(slot.id)
                else if (CheckAlarmPermissionHelper(context)) alarms.setAlarm(slot.id, start.toInstant().toEpochMilli())
            }
        dialog.show()
    }

    companion object {
        /** The layout types the live page shows as sections of items. */
        private val TYPES = setOf(
            StationLayout.STATION_LAYOUT_TYPE_RSS,
            StationLayout.STATION_LAYOUT_TYPE_NEWS,
            StationLayout.STATION_LAYOUT_TYPE_UNDERWRITING,
            StationLayout.STATION_LAYOUT_TYPE_FAVORITE,
            StationLayout.STATION_LAYOUT_TYPE_PLAYLIST,
            StationLayout.STATION_LAYOUT_TYPE_SCHEDULE
        )

        /**
         * Grid schedules are shown whatever their type; any other layout's type must match one of
         * TYPES, ignoring case.
         */
        fun isShown(layout: StationLayout) = layout.isGridSchedule || TYPES.any { it.equals(layout.layoutType, ignoreCase = true) }
    }
}
