/*
 * Holds one grid section's loaded content along with its scroll and filter positions, and loads
 * that content through AsyncExtra's performRequest and onRequestResult. performRequest branches on
 * the layout type. Schedule layouts fill schedules and return an empty feed, and playlist layouts
 * return an empty feed. Favorite layouts build segments from the favorite manager, and every other
 * layout loads segments from the model.
 */
package com.calravel.pma.feature.main.view.live

import android.util.Log
import com.calravel.App
import com.calravel.async.AsyncExtra
import com.calravel.model.Model
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.pma.feature.pbs.tvss.data.PbsTvSchedule
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.service.ProgramDataProvider
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout

class RssGridState(
    val station: Station,
    val stationLayout: StationLayout
) : AsyncExtra<SegmentFeed, RssGridState, RssHolder>() {

    var position: Int = 0
    var scrollDx: Int = 0
    var filterPos: Int = -1

    private val model: Model = App.ctx()!!.model()

    val isPlaylist get() = stationLayout.layoutType.equals(StationLayout.STATION_LAYOUT_TYPE_PLAYLIST, ignoreCase = true)

    val isSchedule get() = stationLayout.isGridSchedule
        || stationLayout.layoutType.equals(StationLayout.STATION_LAYOUT_TYPE_SCHEDULE, ignoreCase = true)

    /** The day's slots, for a Schedule layout (a PBS Schedule one's from the PBS TV schedule). */
    var schedules: List<Schedule> = emptyList()

    override fun performRequest(): SegmentFeed {
        if (isSchedule) {
            schedules = if (stationLayout.isGridSchedule) PbsTvSchedule.getDaySchedule(station, stationLayout)
                else ProgramDataProvider.getDaySchedule(station)
            // Schedule content is kept in schedules, so the returned feed carries no segments.
            return SegmentFeed(emptyList())
        }
        // the playlist is the app's own: its section reads it as it shows (PlaylistAdapter)
        if (isPlaylist) return SegmentFeed(emptyList())
        if (stationLayout.layoutType.equals(StationLayout.STATION_LAYOUT_TYPE_FAVORITE, ignoreCase = true)) {
            // Each favorite becomes a segment keyed by its program id, preferring the favorite's
            // own title and thumbnail and falling back to the program's.
            return SegmentFeed(Dependencies.get().favoriteManager().favorites.map {
                SegmentShortInfo(it.program.id.toLong(), it.title ?: it.program.title, it.thumbUrl ?: it.program.programLogo,
                    false, false, emptySet(), null, false, it.sourceStationName, null, null)
            })
        }
        return model.loadSegments(station, stationLayout)
    }

    protected override fun onRequestResult(result: Result<SegmentFeed>) {
        super.onRequestResult(result)

        val cause: Throwable? = result.exceptionOrNull()
        if (cause != null) {
            // super.onRequestResult has already received the full result; this only logs the
            // nested cause of a failure.
            Log.w(TAG, "Error while loading rss feed", cause.cause)
        }
    }

    companion object {
        const val TAG = "RssGridState"
    }
}
