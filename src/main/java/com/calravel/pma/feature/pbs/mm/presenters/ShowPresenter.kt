/*
 * Fetches a show from PBS Media Manager and fills the show screen, then keeps four galleries:
 * episodes, their extras, specials and show extras. Each gallery's first answer becomes a Page in
 * pages, holding its items, next link and response class; loadMore requests that class from the
 * next link and appends the results. Every asset turned into a ViewInfo is also stored in infos by
 * id, which is what selectAsset reads. Answers are observed on the main thread, and failures are
 * only logged.
 */
package com.calravel.pma.feature.pbs.mm.presenters

import android.app.Activity
import android.util.Log
import com.calravel.R
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.func.Either
import com.calravel.pma.feature.pbs.mm.data.net.Api
import com.calravel.pma.feature.pbs.mm.data.net.PbsMediaManager
import com.calravel.pma.feature.pbs.mm.data.net.dto.Availability
import com.calravel.pma.feature.pbs.mm.data.net.dto.Response
import com.calravel.pma.feature.pbs.mm.data.net.dto.Responses
import com.calravel.pma.feature.pbs.mm.presenters.ShowScreen.Gallery
import com.calravel.pma.feature.pbs.mm.presenters.dto.ViewInfo
import com.calravel.pra.common.retrofit.ParamSet
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import org.threeten.bp.ZonedDateTime
import java.util.EnumMap
import javax.inject.Inject

/**
 * Loads a show from PBS Media Manager into the show screen: its title, description, links and
 * seasons (a "Recent" entry first, then every season, the latest one selected), and the galleries:
 * the selected season's episodes and their clips (or the show's recent episodes), the show's
 * specials and its own clips, each with the next page on loadMore.
 */
class ShowPresenter @Inject constructor(private val view: ShowScreen.View) : ShowScreen.Presenter {

    /**
     * Created on first use, so building the presenter for injection makes no client.
     */
    private val mm by lazy { PbsMediaManager() }
    /**
     * Stays null until getShow answers; viewInfo copies its slug and title into each asset's info.
     */
    private var show: Responses.ShowAttributes? = null
    /**
     * Every ViewInfo built so far, by asset id; a later asset with the same id replaces the entry,
     * and nothing is removed.
     */
    private val infos = HashMap<String, ViewInfo>()
    /**
     * Only galleries that have received a first page appear here; loadMore does nothing for the
     * others.
     */
    private val pages = EnumMap<Gallery, Page>(Gallery::class.java)

    /** A gallery's items so far and its next page, of the answer type that page comes as. */
    private class Page(val items: MutableList<ViewInfo>, var next: String?, val type: Class<Response<out Response.Array<*>>>)

    override fun loadShow(showId: String) {
        mm.api().getShow(showId).observeOn(AndroidSchedulers.mainThread()).subscribe({ answer ->
            val attributes = answer.data.attributes.also { show = it }
            view.setTitle(attributes.title)
            view.setDescription(attributes.description_long.orEmpty())
            view.setLinks(attributes.links.orEmpty(), attributes.title)
            view.setHeader(ViewInfo(image = attributes.images?.firstOrNull()?.image.orEmpty()))
            view.enableChildSecurity(attributes.genre?.slug == "kids")
            mm.aux().getAllSeasons(showId).observeOn(AndroidSchedulers.mainThread()).subscribe({ seasons ->
                val list = listOf(ViewInfo().apply { title = Res.str(R.string.pbs__show_activity_recent) }) +
                    seasons.data.map { ViewInfo().apply { id = it.id; title = Res.str(R.string.pbs__show_activity_season, it.attributes.ordinal) } }
                // Index 1 is the first season after Recent; with no seasons only Recent exists, so
                // index 0 is used and recent full-length assets load instead.
                view.setSeasons(list, if (list.size > 1) 1 else 0)
                if (list.size > 1) selectSeason(list[1].id) else loadRecent(showId)
            }, ::failed)
            // Specials and show extras are requested alongside the seasons, not after them, so the
            // galleries can connect in any order.
            load(Gallery.SPECIALS, mm.api().getSpecials(showId))
            load(Gallery.SHOW_EXTRAS, assets(showId, ParamSet.empty(), Api.AssetType.clip))
        }, ::failed)
    }

    override fun selectAsset(id: String?) {
        infos[id]?.let(view::gotoVideo)
    }

    override fun loadRecent(showId: String?) {
        load(Gallery.EPISODES, assets(showId, ParamSet.empty(), Api.AssetType.full_length))
        // Recent has no per-episode clips, so the extras gallery is connected empty, with no more
        // pages.
        view.connectGallery(Gallery.EXTRAS, emptyList(), false)
    }

    override fun selectSeason(id: String?) {
        // The extras request waits for the episodes answer because it needs that page's episode
        // ids; only the first page's episodes get extras.
        load(Gallery.EPISODES, mm.api().getEpisodes(id)) { episodes ->
            load(Gallery.EXTRAS, assets(null, Api.AssetIdName.EPISODE_ID.buildSet(PbsMediaManager.idsOf(episodes)), Api.AssetType.clip))
        }
    }

    override fun loadMore(gallery: Gallery) {
        // With no Page yet or no next link, there is nothing more to fetch.
        val page = pages[gallery]?.takeIf { it.next != null } ?: return
        // Reuses the first page's response class so the next page parses into the same type, then
        // appends to that Page.
        load(gallery, mm.aux().doRawRequest(page.next, page.type), page)
    }

    private fun assets(showId: String?, ids: ParamSet<String>, type: Api.AssetType) =
        mm.api().getAssets(showId, ids, PbsMediaManager.availabilityFilter(), Api.AssetSort.premiered_on.desc(), null, type)

    /**
     * Shows [answer]'s assets in the gallery (episodes and specials through their full-length
     * assets): a new gallery, or the next page of [appendTo].
     */
    private fun <T : Response<out Response.Array<*>>> load(gallery: Gallery, answer: Single<T>, appendTo: Page? = null,
                                                            then: (T) -> Unit = {}) {
        // Episode and special pages are swapped for their assets, and an empty Maybe becomes an
        // empty Assets so the gallery still connects. The Triple keeps the original page, so its
        // next link drives paging rather than the assets answer's link.
        answer.flatMap { page ->
            val assets = if (page is Responses.Assets) Single.just(page)
            else mm.aux().getAssetsFor(page).defaultIfEmpty(Responses.Assets().apply { data = Response.Array() })
            assets.map { Triple(page, page.next(), it.data.map(::viewInfo)) }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ (page, next, items) ->
            if (appendTo == null) {
                @Suppress("UNCHECKED_CAST")
                val type = page.javaClass as Class<Response<out Response.Array<*>>>
                pages[gallery] = Page(items.toMutableList(), next, type).also {
                    view.connectGallery(gallery, it.items, next != null)
                }
                // The header switches to the first episode's info each time a new episodes gallery
                // connects.
                if (gallery == Gallery.EPISODES) items.firstOrNull()?.let(view::setHeader)
                then(page)
            } else {
                // Appends to the same list object that was handed to connectGallery, so
                // refreshGallery passes only whether more pages remain.
                appendTo.items.addAll(items)
                appendTo.next = next
                view.refreshGallery(gallery, next != null)
            }
        }, ::failed)
    }

    private fun viewInfo(asset: Response.Value<Responses.AssetAttributes>): ViewInfo {
        val a = asset.attributes
        val now = ZonedDateTime.now()
        val everyone = a.availabilities?.get(Availability.PUBLIC)
        return ViewInfo().apply {
            id = asset.id
            title = a.title
            subtitle = a.parent_tree?.attributes?.title
            image = a.images?.firstOrNull()?.image.orEmpty()
            // Passport is needed when the asset has no public window, its public start is missing
            // or still ahead, or its public end has passed; a public start of yesterday with no
            // end gives false.
            passport = everyone?.start == null || everyone.start.isAfter(now) || everyone.end?.isBefore(now) == true
            // With no video URL, the player code is used instead, as the left value.
            video = a.videos?.firstOrNull()?.url?.let { Either.right<String, String>(it) } ?: Either.left(a.player_code)
            slug = a.slug
            showSlug = show?.slug
            showTitle = show?.title
            description = a.description_short
            // Chapter starts come as seconds; multiplied by 1000 and truncated to milliseconds,
            // 83.25 becomes 83250.
            chapters = a.chapters?.map { (it.start * 1000).toLong() }?.toLongArray()
            webPage = a.web_url
        }.also { infos[asset.id] = it }
    }

    private fun failed(e: Throwable) {
        Log.w(TAG, "PBS Media Manager", e)
    }

    /** The show screen's presenter, for the show screen (the activity) that asks for it. */
    @Module
    @InstallIn(ActivityComponent::class)
    object Bindings {
        @Provides
        fun view(activity: Activity): ShowScreen.View = activity as ShowScreen.View

        @Provides
        fun presenter(presenter: ShowPresenter): ShowScreen.Presenter = presenter
    }

    companion object {
        private const val TAG = "ShowPresenter"
    }
}
