/*
 * Maps a program element of the XML feed onto a Serializable bean carrying flags, ids, links,
 * audio insert times and segments. Several optional values are stored nullable exactly as read
 * from XML. Getters substitute defaults for them, while separate setters write the raw field.
 * Segments live in a private mutable list that is copied on set and handed out read-only, and
 * equality and hash codes follow the title alone.
 */
package com.calravel.rbm.data

import com.annimon.stream.Objects
import com.calravel.rbm.impl.CodecConverter
import com.calravel.rbm.impl.ProgramGroupingStyleConverter
import java.io.Serializable
import java.util.Collections
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

@Root(name = "program", strict = false)
class Program : Serializable {

    @field:Element(name = "auto-segue", required = false)
    var isAutoSegue: Boolean = false

    @field:Element(name = "bookmarkable", required = false)
    var isBookmarkable: Boolean = false

    @field:Element(name = "cove-feed", required = false)
    @Deprecated("")
    var isCoveFeed: Boolean = false

    @field:Element(name = "direct-feed", required = false)
    var isDirectFeed: Boolean = false

    @field:Element(name = "direct-feed-url", required = false)
    var directFeedUrl: String? = null

    @field:Element(name = "enabled", required = false)
    var isEnabled: Boolean = false

    /**
     * Stays 0 when the element is missing.
     */
    @field:Element(name = "id", required = false)
    var id: Int = 0

    @field:Element(name = "media-type", required = false)
    @field:Convert(CodecConverter::class)
    var mediaType: Codec? = null

    @field:Element(name = "network", required = false)
    var network: Network? = null

    @field:Element(name = "program-logo-header", required = false)
    var programLogo: String? = null

    @field:Element(name = "mm-show-id", required = false)
    var showId: String? = null

    @field:Element(name = "mm-slug", required = false)
    var slug: String? = null

    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "url", required = false)
    var url: String? = null

    @field:ElementList(
        entry = "audio-insert-time",
        name = "audio-insert-times",
        required = false,
        type = AudioInsertTime::class
    )
    /**
     * Unlike segments, this list is exposed directly and callers may mutate it.
     */
    var audioInsertTimes: MutableList<AudioInsertTime> = ArrayList()


    @field:ElementList(
        entry = "segment",
        name = "segments",
        required = false,
        type = Segment::class
    )
    /**
     * The XML framework fills this annotated field, so the segments getter wraps whatever list the
     * parser stored.
     */
    private var segmentList: MutableList<Segment> = ArrayList()

    /**
     * A view taken before a set keeps showing the old list, since set replaces the backing list
     * rather than changing it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var segments: List<Segment>
        get() = Collections.unmodifiableList(segmentList)
        set(segments) {
            // Copying keeps later changes to the caller's list from leaking in.
            this.segmentList = ArrayList(segments)
        }

    @field:Element(name = "cove-nola-root", required = false)
    var coveNolaRoot: String = ""

    @field:Element(name = "display-order", required = false)
    private var displayOrderValue: Int? = null

    /**
     * A missing display-order reads as 100 and a missing popularity-score as 0, so these Int?
     * getters never return null.
     */
    val displayOrder: Int? get() = displayOrderValue ?: 100

    /**
     * Passing null clears the stored value, and the getter falls back to 100 again.
     */
    fun setDisplayOrder(displayOrder: Int?) {
        this.displayOrderValue = displayOrder
    }

    @field:Element(name = "popularity-score", required = false)
    private var popularityScoreValue: Int? = null

    val popularityScore: Int? get() = popularityScoreValue ?: 0

    fun setPopularityScore(popularityScore: Int?) {
        this.popularityScoreValue = popularityScore
    }

    @field:Element(name = "segment-grouping-style", required = false)
    @field:Convert(ProgramGroupingStyleConverter::class)
    private var groupingStyleValue: ProgramGroupingStyle? = null

    /**
     * Falls back to SEPARATE when no grouping style was read or set.
     */
    val groupingStyle get() = groupingStyleValue ?: ProgramGroupingStyle.SEPARATE

    fun setGroupingStyle(groupingStyle: ProgramGroupingStyle?) {
        this.groupingStyleValue = groupingStyle
    }

    enum class ProgramGroupingStyle {
        SEPARATE,
        DAY,
        WEEK,
        MONTH,
        YEAR
    }


    constructor(id: Int) {
        this.id = id
    }

    constructor(title: String) {
        this.title = title
    }

    /**
     * Lets the XML framework create an empty instance before filling its fields.
     */
    constructor()

    override fun toString(): String {
        return "Program(title = $title)"
    }

    /**
     * Equality is by title only, so two programs with different ids but the same title (or both
     * null titles) are equal; hashCode follows the title too, for sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return if (other is Program)
            // For any other type this falls back to Any.equals, which is reference equality.
            Objects.equals(title, other.title) else super.equals(other)
    }

    /**
     * Hashing by title keeps hashCode consistent with equals, so two null-titled programs share a
     * hash.
     */
    override fun hashCode(): Int = Objects.hashCode(title)

    /**
     * True only when showId is neither null nor empty.
     */
    val isShow: Boolean
        get() = !showId.isNullOrEmpty()

    companion object {
        const val LAST_OPENED_FIELD_NAME: String = "lastOpened"
        // Fixed so that serialized instances stay readable while the class shape is compatible.
        private const val serialVersionUID = 2236845323569586520L
    }
}
