/*
 * Pairs the show screen's contracts: the presenter loads data and calls the View's setters,
 * connecting each Gallery once with its item list and refreshing it as later pages are appended.
 */
package com.calravel.pma.feature.pbs.mm.presenters

import com.calravel.pma.feature.pbs.mm.data.net.dto.Link
import com.calravel.pma.feature.pbs.mm.presenters.dto.ViewInfo

/** The PBS show screen: what it shows ([View]) and what it asks for ([Presenter]). */
interface ShowScreen {

    interface View {
        fun setTitle(cs: String)
        fun setDescription(cs: CharSequence)
        fun setHeader(info: ViewInfo)
        fun setLinks(links: List<Link>, showName: String)
        fun setSeasons(seasons: List<ViewInfo>, seasonIndex: Int)
        fun connectGallery(gallery: Gallery, infos: List<ViewInfo>, hasMore: Boolean)
        fun refreshGallery(gallery: Gallery, hasMore: Boolean)
        fun gotoVideo(info: ViewInfo)
        fun enableChildSecurity(enable: Boolean)
    }

    interface Presenter {
        fun loadShow(showId: String)
        fun selectAsset(id: String?)
        fun loadRecent(showId: String?)
        fun selectSeason(id: String?)
        fun loadMore(gallery: Gallery)
    }

    /**
     * Keys of the presenter's per-gallery paging state; EXTRAS holds clips of the selected
     * season's episodes.
     */
    enum class Gallery { EPISODES, EXTRAS, SPECIALS, SHOW_EXTRAS }
}
