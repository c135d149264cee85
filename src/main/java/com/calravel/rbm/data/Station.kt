/*
 * Station is one station record that Simple XML fills from a lenient "station" element: unknown
 * elements are ignored, and only the id must be present. Most properties map one child element
 * each. A few computed getters derive values from them: the display name, the stream to play, the
 * channel order, the logo URL and the underwriting refresh delay. The lists of streams,
 * underwritings, news feeds, layouts and topics are searched by small lookup helpers. Two stations
 * are equal when their ids match, while natural ordering goes by name, and a comparator orders
 * them by display name.
 */
package com.calravel.rbm.data

import com.calravel.rbm.PushNotificationTopic
import com.calravel.rbm.RbmApi
import com.calravel.rbm.impl.IntegerPairParser
import com.calravel.rbm.impl.NpDataFormatConverter
import com.calravel.rbm.impl.StationOrderConverter

import java.io.Serializable
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.TimeUnit

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

/**
 * Represents a station
 *
 *
 * Implements [.equals] method by providing "same identifier" semantics only, not "same values"
 * semantics.
 */
@Root(name = "station", strict = false)
class Station : Serializable, Comparable<Station> {

    @field:Element(name = "schedule-live-source", required = false)
    var scheduleLiveSource: String? = null
        get() {
            // When the element is absent, "None" is returned, which matches SCHEDULE_SOURCE_NONE,
            // so callers never see null here.
            return field ?: "None"
        }


    /**
     * [.FORMAT_FIELD_NAME] should be same as var name
     */
    @field:Element(name = "station-format", required = false)
    var format: String? = null

    @field:Element(name = "time-zone-offset", required = false)
    var timeZoneOffset: Int? = null

    @field:Element(name = "time-zone", required = false)
    var timeZone: String? = null

    @field:Element(name = "station-group", required = false)
    var group: String? = null

    @field:Element(name = "callsign", required = false)
    var callsign: String? = null

    /**
     * This is the only required element, so parsing fails without it; equals and hashCode depend
     * on it alone.
     */
    @field:Element(name = "id", required = true)
    var id: Int = 0

    @field:Element(name = "display-name", required = false)
    var displayName: String? = null

    @field:Element(name = "band", required = false)
    var band: String? = null

    @field:Element(name = "frequency", required = false)
    var frequency: String? = null


    /** @see Station.getName
     */
    @field:Element(name = "friendly-name", required = false)
    var name: String = ""

        get() {
            // Without a friendly name, build one from callsign, frequency and band
            if (field.isEmpty()) {
                // The composed name is written back to the field, so later reads return it without
                // rebuilding it; for example, callsign WXYZ, frequency 90.1 and band FM give "WXYZ
                // 90.1 FM".
                name = "$callsign $frequency $band"
            }
            return field
        }

    @field:Element(name = "url", required = false)
    var url: String? = null


    //
    // URL CONFIGURATIONS
    //

    @field:Element(name = "logo-url", required = false)
    var logoUrl: String? = null

    @field:Element(name = "large-logo-url", required = false)
    var largeLogoUrl: String? = null

    @field:Element(name = "logo-header", required = false)
    var headerLogoUrl: String? = null

    @field:Element(name = "logo-header-active", required = false)
    var activeHeaderLogoUrl: String? = null

    @field:Element(name = "logo-chromecast-url", required = false)
    var logoChromecastUrl: String? = null

    @field:Element(name = "channel-logo", required = false)
    var channelLogo: String? = null

    @field:Element(name = "channel-active-logo", required = false)
    var channelActiveLogo: String? = null

    @field:Element(name = "channel-inactive-logo", required = false)
    var channelInactiveLogo: String? = null


    //
    // LOCATION / GEOGRAPHY
    //

    @field:Element(name = "display-live-stream-content", required = false)
    var isDisplayLiveStreamContent: Boolean = false

    @field:Element(name = "authenticated-live-content", required = false)
    var isAuthenticatedLiveContent: Boolean = false

    @field:Element(name = "city", required = false)
    var city: String? = null

    @field:Element(name = "zip", required = false)
    var zip: String? = null

    @field:Element(name = "state", required = false)
    var state: String? = null

    @field:Element(name = "latitude", required = false)
    var latitude: Double? = null

    @field:Element(name = "longitude", required = false)
    var longitude: Double? = null

    /**
     * This has no XML annotation, so parsing leaves it null; formattedDistance reads it.
     */
    var distance: Int? = null


    /**
     * The element text is turned into an Int by StationOrderConverter rather than by plain number
     * parsing.
     */
    @field:Element(name = "station-group-order", required = false)
    @field:Convert(StationOrderConverter::class)
    var stationGroupOrder: Int? = null

    @field:Element(name = "on-demand-source", required = false)
    var onDemandSource: String? = null

    @field:Element(name = "feedback-email", required = false)
    var feedbackEmail: String? = null

    @field:Element(name = "feedback-email-subject", required = false)
    var feedbackEmailSubject: String? = null

    @field:Element(name = "facebook-account", required = false)
    var facebookAccount: String? = null

    @field:Element(name = "twitter-account", required = false)
    var twitterAccount: String? = null

    @field:Element(name = "replay-underwriting-delay", required = false)
    var replayUnderwritingDelay: Int = 0

    @field:Element(name = "refresh-underwriting-delay", required = false)
    var refreshUnderwritingDelay: Int? = null

    @field:Element(name = "renewal-url", required = false)
    var renewalUrl: String? = null


    //
    // LIVE STREAMING
    //

    @field:Element(name = "display-live-stream-format", required = false)
    @field:Convert(NpDataFormatConverter::class)
    var displayLiveStreamFormat: NpDataFormat? = null

    @field:Element(name = "display-live-stream-mapping", required = false)
    var displayLiveStreamMapping: String? = null

    @field:Element(name = "display-live-stream-url", required = false)
    var displayLiveStreamUrl: String? = null

    @field:Element(name = "schedule-key", required = false)
    var scheduleKey: String? = null

    @field:Element(name = "donation-phone", required = false)
    var donationPhone: String? = null

    @field:Element(name = "donation-sms", required = false)
    var smsDonationNumber: String? = null

    @field:Element(name = "donation-sms-message", required = false)
    var smsDonationMessage: String? = null

    @field:Element(name = "donation-sms-text", required = false)
    var smsDonationText: String? = null

    @field:Element(name = "feedback-phone", required = false)
    var feedbackPhone: String? = null

    @field:Element(name = "news-feeds-segments-to-display", required = false)
    var newsFeedsSegmentsToDisplay: Int = 0


    @field:Element(name = "local-content-program-id", required = false)
    var localContentProgramId: String? = null


    //
    // MISCELLANEOUS
    //

    @field:Element(name = "open-click-in-browser", required = false)
    var openClickInBrowser: Boolean = false

    //
    // COMPLEX FIELDS
    //

    @field:Element(name = "station-channel-order", required = false)
    var rawStationChannelOrder: String? = null


    @field:ElementList(entry = "stream", name = "streams", required = false, type = Stream::class)
    var streams: List<Stream> = ArrayList()

    @field:ElementList(entry = "underwriting", name = "underwritings", required = false, type = Underwriting::class)
    var underwritings: List<Underwriting> = ArrayList()

    @field:ElementList(entry = "station-news-feed", name = "station-news-feeds", required = false, type = NewsFeed::class)
    var newsFeeds: List<NewsFeed> = ArrayList()

    @field:ElementList(entry = "station-layout", name = "station-layouts", required = false, type = StationLayout::class)
    var stationLayouts: List<StationLayout> = ArrayList()

    @field:ElementList(entry = "push-notification-topic", name = "push-notification-topics", required = false, type = PushNotificationTopic::class)
    var pushNotificationTopics: List<PushNotificationTopic> = ArrayList()


    /** @see Station.getDefaultStream
     */
    val defaultStream: Stream?

        get() {
            // For streams A (64, not default), B (128) and C (96, default), the result becomes A,
            // then B, then C, and the loop stops at C; a default stream always wins over bitrate.
            var result: Stream? = null

            if (!streams.isEmpty()) {
                for (stream in streams) {
                    if (stream.isDefaultStream) {
                        result = stream
                        break
                    } else if (result == null || stream.bitrate!! > result.bitrate!!) { // for some stations we do not have default stream, so choose stream with highest bitrate.
                        result = stream
                    }
                }
            }

            // An empty stream list gives null.
            return result
        }

    /**
     * Both the current PBS source and the deprecated Cove source count as PBS on-demand.
     */
    val isPbsOnDemand: Boolean
        get() = (ON_DEMAND_SOURCE_PBS == onDemandSource) || (ON_DEMAND_SOURCE_PBS_COVE == onDemandSource)

    /**
     * This is true when any layout has an authenticateMode set, or when the station-level
     * authenticated-live-content flag is true.
     */
    fun hasAuthenticatedLiveContent(): Boolean {
        var authenticated = false
        stationLayouts.forEach {
            if (it.authenticateMode != null) {
                authenticated = true
            }
        }
        return authenticated || isAuthenticatedLiveContent
    }

    val stationChannelOrder: List<Int>
        get() {
            // IntegerPairParser parses the text on each read, and a null raw value gives an empty
            // list.
            return rawStationChannelOrder?.let {
                IntegerPairParser.parse(it)
            } ?: emptyList()
        }

    /**
     * A distance of 12 gives "12 Mi".
     */
    val formattedDistance: String
        get() = "$distance$MILES_POSTFIX"

    /**
     * The first underwriting with a matching id is returned, or null when none matches.
     */
    fun findUnderwritingById(underwritingId: Int): Underwriting? {
        return underwritings.firstOrNull { it.underwritingId == underwritingId }
    }

    override fun toString(): String {
        return "$name $id"
    }

    /**
     * Only the id is compared, so two records with different values but the same id are equal.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is Station && id == other.id
    }

    override fun hashCode(): Int {
        // The id serves directly as the hash, which keeps hashCode consistent with equals.
        return id
    }

    override fun compareTo(other: Station): Int {
        // This calls the name getter, so stations with no friendly name sort by their composed
        // "callsign frequency band" string.
        return name.compareTo(other.name)
    }

    class ByDisplayNameComparator : Comparator<Station> {

        override fun compare(lhs: Station, rhs: Station): Int {
            // compareValues puts a null display name before any non-null one.
            return compareValues(lhs.displayName, rhs.displayName)
        }
    }

    fun getRefreshUnderwritingDelayMillis(): Long {
        // Minutes are converted to milliseconds, and null counts as 0; for example, 5 gives
        // 300000.
        return TimeUnit.MINUTES.toMillis(if (refreshUnderwritingDelay == null) 0 else refreshUnderwritingDelay!!.toLong())
    }

    /**
     * This is true when any layout is a news river.
     */
    fun containsNewsRiver(): Boolean {
        var news = false
        stationLayouts.forEach {
            if (it.isNewsRiver) {
                news = true
            }
        }
        return news
    }

    /**
     * This is true when any layout is a grid schedule.
     */
    fun containsGridSchedule(): Boolean {
        var gridSchedule = false
        stationLayouts.forEach {
            if (it.isGridSchedule) {
                gridSchedule = true
            }
        }
        return gridSchedule
    }

    /**
     * The first news-river layout is returned, or null when there is none.
     */
    fun findNewsRiver(): StationLayout? {
        return stationLayouts.firstOrNull { it.isNewsRiver }
    }

    /**
     * The first grid-schedule layout is returned, or null when there is none.
     */
    fun findGridSchedule(): StationLayout? {
        return stationLayouts.firstOrNull { it.isGridSchedule }
    }

    val fullLargeLogoUrl: String
        get() {
            // The base URL and the logo path are joined with no separator added, so the stored
            // path must fit the base as it stands.
            return (RbmApi.config.baseUrl + largeLogoUrl)
        }

    companion object {

        private const val MILES_POSTFIX = " Mi"
        private val TAG = "Station"

        /**
         * This fixes the serialized form's version, so Java serialization stays compatible across
         * builds.
         */
        private const val serialVersionUID = -5049755994214024004L

        const val UNKNOWN_ID = -1

        const val FORMAT_FIELD_NAME = "format"

        const val NEWS_FORMAT = "news"

        const val MUSIC_FORMAT = "music"

        /**
         * This value equals the fallback that the scheduleLiveSource getter returns.
         */
        const val SCHEDULE_SOURCE_NONE = "None"
        const val SCHEDULE_SOURCE_PBS = "PBSSchedule"
        const val SCHEDULE_SOURCE_RBM = "RBMSchedule"

        const val ON_DEMAND_SOURCE_NONE = "None"
        const val ON_DEMAND_SOURCE_PBS = "PBSOnDemand"

        @Deprecated("")
        val ON_DEMAND_SOURCE_PBS_COVE = "PBSCoveOnDemand"
        const val ON_DEMAND_SOURCE_RBM = "RBMOnDemand"
    }
}
