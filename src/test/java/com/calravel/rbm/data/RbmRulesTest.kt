/*
 * Unit-tests the rules inside the RBM data classes, each of which derives values from raw fields.
 * These include the choice of default stream, the station name and channel order, layout
 * detection, station-group order, parsing of PBS channel ids and display styles, overlay
 * fallbacks, underwriting campaign dates, ad styles, DFP cache busting, schedule times, program
 * equality and station time zones. Most checks set a raw field and read the derived value straight
 * back.
 */
package com.calravel.rbm.data

import com.calravel.rbm.RbmApi
import com.calravel.rbm.api.StationGroupResponseConverter
import com.calravel.rbm.data.StationLayoutDisplayStyle.AspectRatio
import com.calravel.rbm.data.StationLayoutDisplayStyle.RelativeSize
import java.time.LocalDateTime
import java.util.function.IntSupplier
import kotlinx.datetime.Clock
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RbmRulesTest {

    /**
     * Builds a stream with a bitrate and, optionally, the default flag set.
     */
    private fun stream(bitrate: Int, default: Boolean = false) = Stream().apply { this.bitrate = bitrate; isDefaultStream = default }
    /**
     * Builds a layout with a type and a display style parsed from its name.
     */
    private fun layout(type: String, style: String) = StationLayout().apply { layoutType = type; displayStyle = StationLayoutDisplayStyle2(style) }

    @Test
    fun station() {
        val s = Station().apply { callsign = "WXYZ"; frequency = "90.1"; band = "FM" }
        // With no streams there is no default stream.
        assertNull(s.defaultStream)
        s.streams = listOf(stream(64), stream(128), stream(96))
        // With no stream flagged, the highest bitrate wins: 128 of 64, 128 and 96.
        assertEquals(128, s.defaultStream!!.bitrate)
        s.streams = listOf(stream(64), stream(32, default = true), stream(128))
        // A flagged default wins over a higher bitrate.
        assertEquals(32, s.defaultStream!!.bitrate)
        // The name joins the call sign, frequency and band with spaces.
        assertEquals("WXYZ 90.1 FM", s.name)
        assertEquals(emptyList<Int>(), s.stationChannelOrder)
        s.rawStationChannelOrder = "12-2, 15-1, x-3"
        // Each entry is channel-order. The entries sort by order, 15 (1) before 12 (2), and the
        // non-numeric "x" is dropped.
        assertEquals(listOf(15, 12), s.stationChannelOrder)
        assertEquals(0L, s.getRefreshUnderwritingDelayMillis())
        s.refreshUnderwritingDelay = 5
        // The delay is counted in minutes, so 5 gives 300,000 ms.
        assertEquals(300_000L, s.getRefreshUnderwritingDelayMillis())

        s.stationLayouts = listOf(layout("RSS", "med16x9"), layout("News", "RiverLeft"), layout("PBS Schedule", "largeGridSchedule"))
        // A News layout styled RiverLeft is a news river, and a PBS Schedule layout styled
        // largeGridSchedule is a grid schedule.
        assertTrue(s.containsNewsRiver() && s.containsGridSchedule())
        assertEquals(s.stationLayouts.drop(1), listOf(s.findNewsRiver(), s.findGridSchedule()))
        s.stationLayouts = listOf(layout("News", "med16x9"), layout("PBS Schedule", "medVisualSchedule"))
        // With other styles, the same layout types are neither.
        assertFalse(s.containsNewsRiver() || s.containsGridSchedule())
        assertNull(s.findNewsRiver() ?: s.findGridSchedule())
    }

    @Test
    fun stationOrderConverter() {
        // The brand station id picks which id-order pair applies.
        RbmApi.config.brandStationIdSupplier = IntSupplier { 5 }
        val xml = listOf("4", "7-3, 5-2", "7-3", "x-1,5-2").joinToString("", "<stations>", "</stations>") {
            "<station><id>1</id><station-group-order>$it</station-group-order></station>"
        }
        // "4" is a plain order and "7-3, 5-2" gives 2 for brand station 5. "7-3" has no entry for
        // 5, and "x-1,5-2" cannot be parsed.
        val (plain, pair, missing, malformed) = StationGroupResponseConverter.deserializeXml(xml).map { it.stationGroupOrder!! }
        assertEquals(4 to 2, plain to pair)
        // Each station without a usable order gets a fallback of 100 or more, one higher for each
        // such station in turn.
        assertTrue(missing >= 100)
        assertEquals(missing + 1, malformed)
    }

    @Test
    fun pbsChannelIds() {
        // The text before "*" is the schedule key, and each comma-separated id:value pair is
        // trimmed.
        val l = StationLayout().apply { pbsChannelIds = "grp*a:1, b : 2" }
        assertEquals(mapOf("a" to "1", "b" to "2"), l.parsedPbsChannelIds)
        assertEquals("a" to "grp", l.getFirstParsedPbsChannelId() to l.getPbsScheduleKey())
        // With nothing before the "*", the whole raw string is returned as the key.
        assertEquals("*a:1", StationLayout().apply { pbsChannelIds = "*a:1" }.getPbsScheduleKey())
        // A blank value gives no key.
        assertNull(StationLayout().apply { pbsChannelIds = " " }.getPbsScheduleKey())
    }

    @Test
    fun displayStyles() {
        val med = StationLayoutDisplayStyle.parse("med16x9")
        // "med16x9" splits into medium size and 16:9 ratio.
        assertEquals(RelativeSize.MEDIUM to AspectRatio.RATIO_16x9, med.size to med.aspectRatio)
        assertTrue(StationLayoutDisplayStyle.parse("RiverRight").size.isForNewsRiver)
        assertEquals(AspectRatio.UNKNOWN, StationLayoutDisplayStyle.parse("smallbox").aspectRatio)
        // An unknown or null style gives UNKNOWN and not an exception.
        assertEquals(RelativeSize.UNKNOWN, StationLayoutDisplayStyle.parse(null).size)
        val large = StationLayoutDisplayStyle2("large16x9")
        // large16x9 is 238 high and 424 wide.
        assertEquals(238 to 424, large.imageHeight to large.imageWidth)
        assertEquals(140 to 280, StationLayoutDisplayStyle2("smallRect").let { it.imageHeight to it.imageWidth })
        // A fit-width style has no fixed image width (0).
        assertTrue(StationLayoutDisplayStyle2("medFitWidth").let { it.isFitWidth && it.imageWidth == 0 })
        assertTrue(StationLayoutDisplayStyle2("med4x3").is4x3 && StationLayoutDisplayStyle2("largeVisualSchedule").isVisualSchedule)
        // 4:3 is about 1.33, and 1.5 is its nearest value at 0.17 away. Both entries tied at 1.5
        // are returned.
        assertEquals(listOf(1.5f, 1.5f), AspectRatio.RATIO_4x3.closestTo(listOf(1.0f, 1.5f, 2.0f, 1.5f)) { it })
        assertEquals(listOf(2.0f), AspectRatio.FIT_WIDTH.closestTo(listOf(1.0f, 2.0f)) { it })
    }

    @Test
    fun elementOverlay() {
        val o = ElementOverlay().apply { value = "fallback" }
        // A null or empty input falls back to the overlay value, while a non-empty input wins.
        assertEquals(listOf("fallback", "fallback", "in"), listOf(o.resolve(null), o.resolve(""), o.resolve("in")))
        // A present input is returned as it is, and the parser is not used.
        assertEquals(3, o.resolve(3, parser = { it.length }))
        // The predicate marks -1 as missing, so the parser runs on "fallback" and gives 8.
        assertEquals(8, o.resolve(-1, { it < 0 }) { it.length })
        // forceOverride makes the overlay value win even over a present input.
        o.forceOverride = true
        assertEquals("fallback", o.resolve("in"))
        // NO_OVERLAY passes the input through, and null stays null.
        assertEquals("in" to null, ElementOverlay.NO_OVERLAY.resolve("in") to ElementOverlay.NO_OVERLAY.resolve(null))
    }

    @Test
    fun underwritingAndVisualAds() {
        val now = DateTime.now()
        val uw = Underwriting()
        // With no campaign dates set, the underwriting is active.
        assertTrue(uw.isActive)
        uw.startCampaignDate = now.minusDays(1); uw.endCampaignDate = now.plusDays(1)
        assertTrue(uw.isActive)
        uw.endCampaignDate = now.minusHours(1)
        assertFalse(uw.isActive)
        // A start in the future makes it inactive even with no end date.
        uw.startCampaignDate = now.plusHours(1); uw.endCampaignDate = null
        assertFalse(uw.isActive)

        fun ad(style: String?) = VisualAd().apply { this.style = style }
        // The ad with no style is ignored, and both BannerSmall ads are found.
        uw.setVisualAds(listOf(ad("BannerSmall"), ad(null), ad("BannerSmall")))
        assertEquals(2, uw.findVisualAdsByStyle(VisualAd.STYLE_BANNER_SMALL).size)
        uw.setVisualAds(listOf(ad("BannerSmall"), ad("RSSThumbnail")))
        assertTrue(uw.hasBannerVisualAd() && !uw.hasFullVisualAd() && uw.hasAnyVisualAd())
        // an ad parsed without its optional style is neither full nor banner
        uw.setVisualAds(listOf(ad(null), ad("RSSThumbnail")))
        assertFalse(uw.hasFullVisualAd() || uw.hasBannerVisualAd())

        // "BannerXLarge" splits into type BANNER and size XLARGE.
        assertEquals(VisualAd.Style(VisualAd.Type.BANNER, VisualAd.Size.XLARGE), ad("BannerXLarge").style())
        // "FullHuge" keeps type FULL, but its size is UNKNOWN.
        assertEquals(VisualAd.Style(VisualAd.Type.FULL, VisualAd.Size.UNKNOWN), ad("FullHuge").style())
        assertEquals(VisualAd.Style(VisualAd.Type.UNKNOWN, VisualAd.Size.UNKNOWN), ad("RSSThumbnail").style())
    }

    @Test
    fun dfpCacheBusting() {
        val url = "https://pubads.g.doubleclick.net/gampad/ad?sz=1x1"
        val info = SegmentShortInfo(1, "t", url, false, false, emptySet(), null, false, "s", null, null)
        // A doubleclick image URL gets "&c=" and nine digits appended. The summary gets the same
        // suffix.
        info.generateNextDfpUid()
        val first = info.imageUrl!!
        assertTrue(first.matches(Regex(Regex.escape(url) + "&c=\\d{9}")))
        assertEquals("s" + first.removePrefix(url), info.summary)
        info.generateNextDfpUid()
        // Each call produces a new suffix.
        assertNotEquals(first, info.imageUrl)
        val plain = SegmentShortInfo(1, "t", "https://img.example/a.png", false, false, emptySet(), null, false, "s", null, null)
        plain.generateNextDfpUid()
        // Other image URLs and their summaries stay unchanged.
        assertEquals("https://img.example/a.png" to "s", plain.imageUrl to plain.summary)
    }

    @Test
    fun scheduleTimes() {
        // The times are 12-hour text with loose seconds. "9:30:0 PM" is 21:30.
        val s = Schedule().apply { day = LocalDate(2026, 12, 1); startTime = "9:30:0 PM"; endTime = "12:00:00 am" }
        assertEquals(LocalDateTime.of(2026, 12, 1, 21, 30), s.startJavaLocalDayTime())
        // The end time "12:00:00 am" falls at midnight starting the next day, 2 Dec.
        assertEquals(LocalDateTime.of(2026, 12, 2, 0, 0), s.endJavaLocalDateTime())
        s.endTime = "10:15:00 PM"
        // 22:15 in Chicago on 1 Dec is UTC-6, which gives 04:15Z on 2 Dec.
        assertEquals(Instant.parse("2026-12-02T04:15:00Z"), s.endKtxInstant(TimeZone.of("America/Chicago")))
        s.program = Program().apply { mediaType = Codec.BLOCKED }
        // The blocked media type on the schedule's program marks the schedule as blocked.
        assertTrue(s.blocked)
    }

    @Test
    fun programsWithOneTitleAreOneKey() {
        // Equality and hashing use the title only, so two ids collapse into one set entry.
        val programs = hashSetOf(Program("Morning Edition").apply { id = 1 }, Program("Morning Edition").apply { id = 2 })
        assertEquals(1, programs.size)
        assertTrue(Program("Morning Edition") in programs)
    }

    @Test
    fun stationTimeZones() {
        val s = Station()
        // With no zone or offset set, the station has no time zone.
        assertNull(s.getKtxTimeZone())
        val clock = object : Clock { override fun now() = Instant.parse("2026-12-01T12:00:00Z") }
        // The supplied zone is used when the station has none: 12:00Z in Tokyo (UTC+9) is 21:00.
        assertEquals(21, s.currentKtxLocalDateTime(clock) { TimeZone.of("Asia/Tokyo") }.hour)
        s.timeZoneOffset = -6
        // An offset in hours becomes a fixed-offset zone.
        assertEquals(FixedOffsetTimeZone(UtcOffset(-6)), s.getKtxTimeZone())
        s.timeZone = "America/New_York"
        // A named zone takes precedence over the offset.
        assertEquals(TimeZone.of("America/New_York"), s.getKtxTimeZone())
        // New York in December is UTC-5, so 12:00Z is 07:00.
        assertEquals(7, s.currentKtxLocalDateTime(clock).hour)
    }
}
