package com.calravel.pma.feature.main.interactor

import com.calravel.commons.connection.http.Httpx
import com.calravel.commons.xml.dom.Dom
import com.calravel.news.Parent
import com.calravel.news.ParentBuilder
import com.calravel.pma.DebugOptions
import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.SnapshotXmlMapper
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd
import org.w3c.dom.Element

/**
 * Reads the items of a station layout: an RSS, News or other feed layout reads its feed (feed-url,
 * else direct-feed-url; RSS 2.0 or an NPR story list) and shows its underwriting campaign's
 * RSS-thumbnail ads among the stories; an Underwriting layout shows those ads alone.
 */
object SegmentFeedReader {

    /** Blocks on the network; the layout keeps what it read for the clicks on its items. */
    @JvmStatic
    fun load(station: Station, layout: StationLayout): SegmentFeed {
        // Ads are read first because both layout kinds show them.
        val ads = ads(station, layout)
        // The layout type is matched ignoring case.
        val feed = if (StationLayout.STATION_LAYOUT_TYPE_UNDERWRITING.equals(layout.layoutType, ignoreCase = true)) {
            SegmentFeed(ads)
        } else {
            // feed-url wins over direct-feed-url. A layout with neither throws
            // IllegalStateException.
            val url = checkNotNull(layout.feedUrl ?: layout.directFeedUrl) { "The layout names no feed" }
            // The debug option swaps the network for a stored snapshot. A response that is not 2xx
            // throws with its code and URL.
            val xml = if (DebugOptions.useRiverNprSnapshot) DebugOptions.loadRiverNprSnapshot().byteStream.bufferedReader().use { it.readText() }
                else Httpx.request(url).execute().use { check(it.isSuccessful) { "HTTP ${it.code} for $url" }; it.body!!.string() }
            val segments = parse(xml)
            // Each short info maps back to its full segment for the item clicks. Ads get no entry
            // in that map.
            val items = segments.map { it.isNewsFeed = true; it.shortInfo() }
            SegmentFeed(interleave(items, ads, layout.underwritingAdInitial, layout.underwritingAdFrequency), items.zip(segments).toMap())
        }
        // The layout keeps the feed before it is returned, so the item clicks can find it.
        layout.extras.segmentFeed = feed
        return feed
    }

    /** The segments of an RSS 2.0 feed's items or of an NPR story list's stories, in order. */
    private fun parse(xml: String): List<Segment> {
        val root = Dom.parseDoc(xml).documentElement
        // An nprml root is read as NPR stories, any other root as RSS items. Both lookups search
        // every depth.
        return if (root.tagName == "nprml") root.all("story").map(::story) else root.all("item").map(::item)
    }

    /**
     * [items] with [ads] among them, taken in turn: the first after [initial] items (after [every]
     * when there is no initial), then one after each [every] items more.
     */
    private fun interleave(items: List<SegmentShortInfo>, ads: List<SegmentShortInfo>, initial: Int?, every: Int?): List<SegmentShortInfo> {
        // With no ads, or no positive frequency, the items come back unchanged. Example: initial
        // 2, every 3, items a to h gives a b Ad1 c d e Ad2 f g h. An initial of 0 puts an ad
        // first. A negative initial, or one past the last item, places no ad. No ad is ever added
        // after the last item.
        if (ads.isEmpty() || every == null || every <= 0) return items
        val result = ArrayList<SegmentShortInfo>()
        var next = initial ?: every
        items.forEachIndexed { i, item ->
            if (i == next) {
                // result.size - i is the number of ads placed so far, so the ads are used in turn
                // and wrap around.
                result += ads[(result.size - i) % ads.size]
                next += every
            }
            result += item
        }
        return result
    }

    /** The RSS-thumbnail ads of the layout's campaign, while the campaign runs. */
    private fun ads(station: Station, layout: StationLayout): List<SegmentShortInfo> {
        // With no underwriting id, no campaign with that id, or a campaign that isn't active,
        // there are no ads.
        val campaign = layout.underwritingId?.let(station::findUnderwritingById)?.takeIf { it.isActive } ?: return emptyList()
        return campaign.findVisualAdsByStyle(VisualAd.STYLE_RSS_THUMBNAIL).map {
            // Each ad is tied to its campaign before it becomes a short info.
            it.underwriting = campaign
            it.toSegmentShortInfo()
        }
    }

    private fun item(e: Element) = Segment().apply {
        title = e.text("title") ?: ""
        url = e.text("link")
        segmentDescription = e.text("description") ?: ""
        // Blank categories are dropped. The first non-blank one becomes the main category.
        val names = e.children("category").mapNotNull { it.textContent.trim().ifEmpty { null } }
        categories = names.toSet()
        category = names.firstOrNull()
        // The MIME type prefix picks the field. A later enclosure of the same kind replaces an
        // earlier one. A missing type attribute reads as empty and matches nothing.
        for (enclosure in e.children("enclosure")) {
            val type = enclosure.getAttribute("type")
            val href = enclosure.getAttribute("url")
            when {
                type.startsWith("audio/") -> audioUrl = href
                type.startsWith("video/") -> videoUrl = href
                type.startsWith("image/") -> imageUrl = href
            }
        }
        // media:thumbnail is used only when no image enclosure was found.
        imageUrl = imageUrl ?: e.children("media:thumbnail").firstOrNull()?.getAttribute("url")
    }

    private fun story(e: Element) = Segment().apply {
        title = e.text("title") ?: ""
        // Only a link of type html gives the story's URL.
        url = e.children("link").firstOrNull { it.getAttribute("type") == "html" }?.textContent?.trim()
        segmentDescription = e.text("teaser") ?: ""
        imageUrl = e.children("image").firstOrNull()?.getAttribute("src")
        // The first mp3 of the first audio element.
        audioUrl = e.children("audio").firstOrNull()?.all("mp3")?.firstOrNull()?.textContent?.trim()
        val parents: List<Parent> = e.children("parent").map { p ->
            ParentBuilder().apply {
                type = p.getAttribute("type")
                // A missing or non-numeric id becomes 0.
                id = p.getAttribute("id").toLongOrNull() ?: 0
                title = p.text("title") ?: ""
            }.build()
        }
        categories = parents.map { it.title }.toSet()
        // The primaryTopic parent wins, else the first parent. A story with no parents gets no
        // category and an empty category set.
        category = (parents.firstOrNull { it.type == "primaryTopic" } ?: parents.firstOrNull())?.title
    }

    private fun Segment.shortInfo() = SegmentShortInfo(
        internalId, title, imageUrl, hasAudio(), hasVideo(), categories ?: emptySet(), category,
        isSelected, segmentDescription, startDate, endDate
    )

    /**
     * Descendants at any depth, unlike children(). The tag-name lookup returns only elements, so
     * the cast holds.
     */
    private fun Element.all(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    private fun Element.children(tag: String): List<Element> = SnapshotXmlMapper.children(this, tag)

    /**
     * The trimmed text of the first child with this tag, or null when there is none.
     */
    private fun Element.text(tag: String): String? = children(tag).firstOrNull()?.textContent?.trim()
}
