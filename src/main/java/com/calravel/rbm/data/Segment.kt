/*
 * Holds one media segment read from XML by Simple XML, plus fields that other code fills in
 * afterwards, and can be Java-serialized. Annotated fields are bound from elements of the given
 * names. Because the root is non-strict and every element is optional, missing or unknown elements
 * leave the defaults in place. The url is stored raw and trimmed on its first read, and extras are
 * created on first request. Equality and hashing cover the same fixed set of fields, and both
 * methods must keep that set the same.
 */
package com.calravel.rbm.data

import com.annimon.stream.Objects
import com.google.common.base.CharMatcher
import com.google.common.base.Joiner
import com.calravel.commons.lang.LangUtils
import com.calravel.rbm.data.extra.ExtrasService
import com.calravel.rbm.impl.AirDateConverter
import com.calravel.rbm.impl.VimeoIdToUrlConverter
import java.io.Serializable
import java.time.ZonedDateTime
import java.util.Arrays
import java.util.Date
import java.util.LinkedHashSet
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

@Root(name = "segment", strict = false)
class Segment : Serializable {
    @field:Element(name = "title", required = false)
    var title = ""

    @field:Element(name = "id", required = false)
    var id: Int? = null

    @field:Element(name = "air-date", required = false)
    @field:Convert(AirDateConverter::class)
    var airDate: Date? = null

    @field:Element(name = "audio-url", required = false)
    var audioUrl: String? = null

    @field:Element(name = "expired", required = false)
    var isExpired = false

    @field:Element(name = "fingerprinting", required = false)
    var isFingerprinting = false

    @field:Element(name = "hidePlayer", required = false)
    var isHidePlayer = false

    @field:Element(name = "length", required = false)
    var length = 0

    @field:Element(name = "original-length", required = false)
    var originalLength: Int? = null

    @field:Element(name = "position", required = false)
    var position = 0

    /**
     * Simple XML writes this field directly and skips the url setter, so initedUrl stays false and
     * the first read of url trims the parsed text.
     */
    @field:Element(name = "url", required = false)
    private var _url: String? = null

    // Trimmed lazily on first read after each assignment
    var url: String?
        get() = if (initedUrl) _url else {
            // The trimmed value is written back, so later reads return it without trimming again;
            // for example " abc \n" is read as "abc".
            initedUrl = true
            if (_url == null) null else CharMatcher.whitespace().trimFrom(_url)
                .also { _url = it }
        }
        set(value) {
            // Clearing the flag makes the next read trim the new value.
            initedUrl = false
            _url = value
        }

    @field:Element(name = "program", required = false)
    var program: Program? = null
    var segmentDescription = ""
    var shortDescription = ""
    var imageUrl: String? = null

    var isSelected: Boolean = false

    var guid: String? = null
    var isNewsFeed: Boolean = false

    /**
     * The XML element holds a Vimeo id, and VimeoIdToUrlConverter decides what is stored here as
     * videoUrl.
     */
    @field:Element(name = "vimeoId", required = false)
    @field:Convert(VimeoIdToUrlConverter::class)
    var videoUrl: String? = null
    /**
     * The set keeps insertion order and drops duplicates, so formatAuthors lists each author once,
     * in the order added.
     */
    val authors: MutableSet<String> = LinkedHashSet()
    var baseUrl = "about:blank"
    var displayMethod: DisplayMethod? = null
    var displayFeatures: Set<String> = emptySet()
    var selectNavigation: String? = null
    var displayStyle: String? = null
    var onDemandSource: String? = null
    var feedUrl: String? = null
    var category: String? = null
    var categories: Set<String>? = null
    var filterCriteria: List<String> = emptyList()
    var pbsMmShowId: String? = null
    var pbsMmAssetId: String? = null
    private var initedUrl = false
    var youtubeEmbeddable = true
    var internalId: Long = 0
    private var extras: ExtrasService.SegmentExtra? = null

    @Transient
    var startDate: ZonedDateTime? = null

    @Transient
    var endDate: ZonedDateTime? = null

    var sbtMediaItem: Any? = null

    fun addAuthor(author: String) {
        authors.add(author)
    }
    override fun toString(): String = title
    fun hasAudio(): Boolean = LangUtils.isNotEmpty(audioUrl)
    fun hasVideo(): Boolean = LangUtils.isNotEmpty(videoUrl)
    /**
     * A null onDemandSource gives false.
     */
    fun isRBMOnDemandLastEpisode(): Boolean = "RBMOnDemandLastEpisode".equals(onDemandSource, ignoreCase = true)

    fun formatAuthors(): String {
        // An empty author set yields an empty string.
        return Joiner.on(", ").join(authors)
    }

    fun extras(): ExtrasService.SegmentExtra {
        // The first call creates and keeps an empty extra, so later calls return that same
        // instance.
        return extras ?: ExtrasService.SegmentExtra().also { extras = it }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Segment) return false
        val that = o
        // Reads url through its getter, which may trim and store the url of this segment and of
        // the other one. Left out are displayStyle, categories, filterCriteria, youtubeEmbeddable,
        // internalId, extras, the dates and sbtMediaItem.
        return (isExpired == that.isExpired
                && isFingerprinting == that.isFingerprinting
                && isHidePlayer == that.isHidePlayer
                && length == that.length
                && Objects.equals(originalLength, that.originalLength)
                && position == that.position
                && isNewsFeed == that.isNewsFeed
                && isSelected == that.isSelected
                && Objects.equals(id, that.id)
                && Objects.equals(title, that.title)
                && Objects.equals(airDate, that.airDate)
                && Objects.equals(audioUrl, that.audioUrl)
                && Objects.equals(url, that.url)
                && Objects.equals(program, that.program)
                && Objects.equals(segmentDescription, that.segmentDescription)
                && Objects.equals(shortDescription, that.shortDescription)
                && Objects.equals(imageUrl, that.imageUrl)
                && Objects.equals(guid, that.guid)
                && Objects.equals(videoUrl, that.videoUrl)
                && Objects.equals(authors, that.authors)
                && displayMethod == that.displayMethod
                && displayFeatures == that.displayFeatures
                && Objects.equals(selectNavigation, that.selectNavigation)
                && Objects.equals(onDemandSource, that.onDemandSource)
                && Objects.equals(feedUrl, that.feedUrl)
                && Objects.equals(category, that.category)
                && Objects.equals(pbsMmShowId, that.pbsMmShowId)
                && Objects.equals(pbsMmAssetId, that.pbsMmAssetId)
                && Objects.equals(baseUrl, that.baseUrl))
    }

    override fun hashCode(): Int {
        // Hashes the same 29 fields that equals compares, so equal segments hash alike. A field
        // added to one method must be added to the other. Changing any of these fields after a
        // segment is placed in a hash-based collection changes its hash.
        return Arrays.hashCode(arrayOf<Any?>(
            id, title, airDate, audioUrl, isExpired, isFingerprinting, isHidePlayer,
            length, originalLength, position, url, program, segmentDescription,
            shortDescription, imageUrl, guid, isNewsFeed, videoUrl, authors,
            displayMethod, displayFeatures, selectNavigation, onDemandSource,
            feedUrl, category, pbsMmShowId, pbsMmAssetId, isSelected,
            baseUrl
        ))
    }

    companion object {
        const val TAG = "RBM-API/Segment"

        const val PLAY_ICON_URL =
            "https://media.example/OnDemandIcons/Video_Play_Overlay.png"

        /**
         * Fixes the serialization stream identity; changing it stops segments that were serialized
         * earlier from deserializing.
         */
        private const val serialVersionUID = -4805079786474446539L
    }
}
