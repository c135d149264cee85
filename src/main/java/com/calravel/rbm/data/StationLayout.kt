/*
 * Holds the settings for one layout area, filled from XML by the Simple XML framework. Because the
 * root is non-strict and every element is optional, unknown elements are ignored and missing ones
 * keep the defaults declared here. Instances sort by sortOrder. Several values are derived on
 * read: a channel-id map and a schedule key, both cut from pbsChannelIds around '*', and
 * grid-schedule and news-river flags that combine layoutType with displayStyle. A separate extras
 * object is created on first access.
 */
package com.calravel.rbm.data

import com.google.common.base.Strings
import com.calravel.rbm.data.extra.ExtrasService
import com.calravel.rbm.impl.DirectFeedTypeConverter
import com.calravel.rbm.impl.DisplayStyleConverter
import java.io.Serializable
import java.util.LinkedList
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

/**
 * Essentially layout area.
 */
@Root(strict = false)
class StationLayout : Comparable<StationLayout>, Serializable {
    /**
     * Carries no Simple XML annotation, so reading the XML leaves it null; any value must be set
     * in code.
     */
    var id: Int? = null

    @field:Element(name = "station-layout-sort-order",required = false)
    var sortOrder: Int = 0

    @field:Element(name = "section-width",required = false)
    var sectionWidth: Int? = null

    @field:Element(name = "section-height",required = false)
    var sectionHeight: Int? = null

    @field:Element(name = "layout-type",required = false)
    var layoutType: String? = null // refer to below "const" for options;

    @field:Element(name = "orientation",required = false)
    var orientation: String? = null // Portrait or Landscape

    @field:Element(name = "selection",required = false)
    var selection: String? = null

    @field:Element(name = "selection-quantity",required = false)
    var selectionQuantity: Int = 0

    @field:Element(name = "autoscroll-delay",required = false)
    var autoscrollDelay: Int = 0

    @field:Element(name = "header-title",required = false) // NULL allowed
    var headerTitle: String? = null

    @field:Element(name = "feed-url",required = false)
    var feedUrl: String? = null

    @field:Element(name = "screen-size",required = false)
    var screenSize: String? = null

    @field:Element(name = "category-name",required = false)
    var isShowCategoryName: Boolean = false

    @field:Element(name = "authenticate-mode",required = false) // displayAuthenticated or displayUnAuthenticated
    var authenticateMode: AuthenticateMode? = null

    @field:Element(name = "text-overlay-position",required = false) // none, top, bottom
    var textOverlayPosition: String? = null

    @field:Element(name = "direct-feed-type",required = false)
    @field:Convert(DirectFeedTypeConverter::class)
    var directFeedType: DirectFeedType? = null

    @field:Element(name = "direct-feed-url",required = false)
    var directFeedUrl: String? = null

    @field:Element(name = "display-style",required = false)
    @field:Convert(DisplayStyleConverter::class)
    var displayStyle: StationLayoutDisplayStyle2 = StationLayoutDisplayStyle2()

    /**
     * Stays 1 when the element is absent.
     */
    @field:Element(name = "vertical-count",required = false) // integer
    var verticalCount: Int = 1

    @field:Element(name="fit-width", required = false)
    var isFitWidth: Boolean = false

    @field:Element(name="pbs-channel-ids", required = false)
    var pbsChannelIds: String? = null

    @field:Element(name = "underwriting-ad-initial", required = false) // integer
    var underwritingAdInitial: Int? = null

    @field:Element(name = "underwriting-ad-frequency", required = false) // integer
    var underwritingAdFrequency: Int? = null


    @field:Element(name = "underwriting-id", required = false) // integer
    var underwritingId: Int? = null


    @field:ElementList(type = ElementOverlay::class, name = "element-overlays", required = false, entry="element-overlay")
    var elementOverlays: List<ElementOverlay> = LinkedList()

    private lateinit var extrasValue: ExtrasService.StationLayoutExtras
    val extras: ExtrasService.StationLayoutExtras
        get() {
            // The extras object is built on first access and reused after that, so every caller
            // shares one instance per layout.
            if (!this::extrasValue.isInitialized) {
                extrasValue = ExtrasService.StationLayoutExtras()
            }
            return extrasValue
        }

    // Comma-separated "key:value" pairs following the last '*'; computed once
    val parsedPbsChannelIds: Map<String,String> by lazy {
        // Computed once on first read; later changes to pbsChannelIds do not update the map. With
        // no '*', lastIndexOf gives -1 and the +1 makes the substring start at 0, so the whole
        // string is parsed. A null value gives an empty map.
        pbsChannelIds?.let { pci ->
            pci
                .substring(pci.lastIndexOf('*')+1)
                .split(',')
                .associate {
                    // The limit of 2 keeps any later ':' in the value. For example, "sched*a:1,
                    // b:2" parses to {a=1, b=2}.
                    val list = it.trim().split(':', limit = 2)
                    // An entry without ':' yields one part, so the key and value are the same
                    // text. If a key repeats, the last pair wins. An empty string yields a single
                    // empty key.
                    Pair(list.first().trim(), list.last().trim())
                }
        } ?: mapOf()
    }

    /**
     * associate keeps insertion order, so this is the first key listed after the last '*'. It
     * throws NoSuchElementException when the map is empty, for example when pbsChannelIds is null.
     */
    fun getFirstParsedPbsChannelId(): String = parsedPbsChannelIds.keys.first()

    override fun compareTo(other: StationLayout): Int {
        // Orders only by sortOrder, so two layouts with the same order compare as 0 whatever their
        // other fields hold.
        return sortOrder.compareTo(other.sortOrder)
    }

    /**
     * True only for a PBS Schedule layout with a medium or large grid display style. Both checks
     * ignore case.
     */
    val isGridSchedule: Boolean
        get() = (STATION_LAYOUT_TYPE_PBS_SCHEDULE.equals(layoutType, ignoreCase = true)
                && (DISPLAY_STYLE_MEDIUM_GRID_SCHEDULE.equals(displayStyle.value, ignoreCase = true)
                    || DISPLAY_STYLE_LARGE_GRID_SCHEDULE.equals(displayStyle.value, ignoreCase = true)))

    /**
     * Requires a News layout type, ignoring case. The rest of the test defers to the size parsed
     * from the display style value.
     */
    val isNewsRiver: Boolean
        get() = (STATION_LAYOUT_TYPE_NEWS.equals(layoutType, ignoreCase = true)
                && StationLayoutDisplayStyle.parse(displayStyle.value).size.isForNewsRiver)

    // The part of pbsChannelIds before the first '*', or the whole value when there is none
    fun getPbsScheduleKey(): String? {
        val t = Strings.nullToEmpty(pbsChannelIds)
        // Null, empty and blank values all give null. Any other value is returned untrimmed.
        if (t.trim().isEmpty()) { // either null, empty string or whitespace
            return null
        }
        val x = pbsChannelIds?.indexOf('*') ?: 0
        // A '*' at index 0 fails this test, so "*a:1" is returned whole, while "sched*a:1" gives
        // "sched".
        return if (x>=1) {
            pbsChannelIds!!.substring(0, x)
        } else {
            pbsChannelIds
        }
    }

    /**
     * The constant names are written exactly as they appear in the authenticate-mode element text.
     */
    enum class AuthenticateMode {
        displayAuthenticated, displayUnAuthenticated
    }

    enum class DirectFeedType {
        floridaChannelSchedule, youTubeAPI
    }

    companion object {
        private const val TAG = "StationLayout"

        /* Layout types */
        const val STATION_LAYOUT_TYPE_FAVORITE = "Favorite"
        /**
         * These names are compared against layoutType with case ignored, for example in
         * isGridSchedule and isNewsRiver.
         */
        const val STATION_LAYOUT_TYPE_HTML = "HTML"
        const val STATION_LAYOUT_TYPE_NEWS = "News"
        const val STATION_LAYOUT_TYPE_PBS_SCHEDULE = "PBS Schedule"
        const val STATION_LAYOUT_TYPE_PLAYLIST = "Playlist"
        const val STATION_LAYOUT_TYPE_RSS = "RSS"
        const val STATION_LAYOUT_TYPE_SCHEDULE = "Schedule"
        const val STATION_LAYOUT_TYPE_UNDERWRITING = "Underwriting"

        const val ORIENTATION_PORTRAIT = "Portrait"
        const val ORIENTATION_LANDSCAPE = "Landscape"
    

        const val DISPLAY_STYLE_SMALL_PLAYLIST = "smallPlaylist"
        const val DISPLAY_STYLE_SMALL_RECT = "smallRect"
        const val DISPLAY_STYLE_SMALL_16x9 = "small16x9"
        const val DISPLAY_STYLE_SMALL_4x3 = "small4x3"
        const val DISPLAY_STYLE_SMALL_BOX = "smallBox"
        const val DISPLAY_STYLE_MEDIUM_PLAYLIST = "medPlaylist"
        const val DISPLAY_STYLE_MEDIUM_RECT = "medRect"
        const val DISPLAY_STYLE_MEDIUM_16x9 = "med16x9"
        const val DISPLAY_STYLE_MEDIUM_4x3 = "med4x3"
        const val DISPLAY_STYLE_MEDIUM_BOX = "medBox"
        const val DISPLAY_STYLE_LARGE_PLAYLIST = "largePlaylist"
        const val DISPLAY_STYLE_CENTERED_PLAYLIST = "centeredPlaylist"

        const val DISPLAY_STYLE_LARGE_RECT = "largeRect"
        const val DISPLAY_STYLE_LARGE_16x9 = "large16x9"
        const val DISPLAY_STYLE_LARGE_4x3 = "large4x3"
        const val DISPLAY_STYLE_LARGE_BOX = "largeBox"
        const val DISPLAY_STYLE_LARGE_FIT_WIDTH = "largeFitWidth"
        const val DISPLAY_STYLE_MEDIUM_VISUAL_SCHEDULE = "medVisualSchedule"
        const val DISPLAY_STYLE_MEDIUM_GRID_SCHEDULE = "medGridSchedule"
        const val DISPLAY_STYLE_MEDIUM_FIT_WIDTH = "medFitWidth"
        const val DISPLAY_STYLE_LARGE_VISUAL_SCHEDULE = "largeVisualSchedule"
        const val DISPLAY_STYLE_LARGE_GRID_SCHEDULE = "largeGridSchedule"
        const val DISPLAY_STYLE_SMALL_FIT_WIDTH = "smallFitWidth"

        const val DISPLAY_STYLE_RIVER = "River"

        const val TEXT_OVERLAY_POSITION_NONE = "none"
        const val TEXT_OVERLAY_POSITION_TOP = "top"
        const val TEXT_OVERLAY_POSITION_BOTTOM = "bottom"

        /**
         * Fixed so Java serialization still accepts instances written earlier. Changing it makes
         * previously serialized layouts fail to deserialize.
         */
        private const val serialVersionUID = -7888478034800721047L
    }
}
