package com.calravel.pma.feature.share.view

import android.content.Context
import com.calravel.rbm.data.Segment
import com.calravel.service.StationsCacheService

/** Keeps a segment as a bookmark: its title and link, handed to the app the listener picks. */
object ShareBookmark {
    /**
     * Shares through the system chooser with the title as subject and text; a null link is left
     * out of the text.
     */
    @JvmStatic
    fun shareThroughBookmark(context: Context, stationId: Int, segment: Segment, stations: StationsCacheService) =
        ShareMethods.GENERIC.share(context, segment.title, ShareUtils.link(segment))
}
