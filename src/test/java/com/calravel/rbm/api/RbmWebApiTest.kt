/*
 * Tests RbmWebApi against a StubServer that serves recorded station, station-group and on-demand
 * data. The tests check how that data maps onto Station, StationLayout, Underwriting and Program
 * objects. They also check how 404s, HTTP errors and unparsable bodies reach the caller, and what
 * RequestInterceptor does to request headers. setUp sets the shared RbmApi.config, with the stub's
 * base URL and brand station 5, before creating the api. Expected URLs are built from the stub's
 * base.
 */
package com.calravel.rbm.api

import com.calravel.rbm.Credentials
import com.calravel.rbm.RbmApi
import com.calravel.rbm.data.Codec
import com.calravel.rbm.data.ElementOverlay
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd
import com.calravel.stubs.StubServer
import com.google.common.base.Supplier
import java.util.Date
import java.util.function.IntSupplier
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class RbmWebApiTest {
    /**
     * Each test instance starts its own server, and tearDown closes it.
     */
    private val server = StubServer().start()
    private val base = server.baseUrl
    /**
     * These credentials should appear as the Basic Authorization header that requestInterceptor
     * checks.
     */
    private val credentials = Supplier { Credentials("listener", "secret") }
    private lateinit var api: RbmWebApi

    @Before
    fun setUp() {
        // The config is shared and static, so it is set again before each test.
        RbmApi.config.baseUrl = base
        RbmApi.config.brandStationIdSupplier = IntSupplier { 5 }
        api = RbmWebApi.create(RuntimeEnvironment.getApplication(), credentials)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun station() {
        // The codecs are passed as the accepted media types of the request.
        val s = api.getStation(5, arrayOf(Codec.MP3, Codec.AAC)).blockingGet().body()!!
        assertEquals("Calravel Public Radio" to 1, s.name to s.stationGroupOrder)
        assertEquals(NpDataFormat.MAPPING_SNAPSHOT_JSON, s.displayLiveStreamFormat)
        assertEquals("$base/img/5/large.png", s.fullLargeLogoUrl)
        // The default stream is 128 kbit/s MP3, although the first stream listed is AAC.
        val stream = s.defaultStream!!
        assertEquals(listOf(128, Codec.MP3, "$base/streams/5-128.mp3", true),
            listOf(stream.bitrate, stream.codec, stream.url, stream.isAudioEngineSgRewind))
        assertEquals(Codec.AAC, s.streams[0].codec)

        val l = s.stationLayouts
        // The layouts keep the order in which the server lists them.
        assertEquals(listOf("RSS", "RSS", "News", "PBS Schedule", "Favorite", "Underwriting", "Playlist", "Schedule"), l.map { it.layoutType })
        assertEquals(listOf(196, 238), l.take(2).map { it.displayStyle.imageHeight })
        assertTrue(l[1].isFitWidth && l[1].displayStyle.isFitWidth)
        assertEquals(ElementOverlay.Type.THUMBNAIL, l[0].elementOverlays[0].type)
        assertEquals("$base/img/5/thumb.png", l[0].elementOverlays[0].resolve(null))
        // The finders return the same layout objects as the list, not copies.
        assertTrue(s.findNewsRiver() === l[2] && s.findGridSchedule() === l[3])
        assertEquals(StationLayout.AuthenticateMode.displayAuthenticated, l[3].authenticateMode)
        assertTrue(s.hasAuthenticatedLiveContent())
        assertEquals(StationLayout.DirectFeedType.youTubeAPI, l[4].directFeedType)

        // 501 is an audio underwriting with banner and full visual ads, and 502 is a video preroll
        // that cannot be skipped.
        val uw = s.findUnderwritingById(501)!!
        assertTrue(uw.isActive && uw.hasAudioPreroll() && uw.hasBannerVisualAd() && uw.hasFullVisualAd())
        assertEquals("$base/ads/preroll.mp3", uw.prerollUrl)
        assertEquals(VisualAd.Size.XLARGE, uw.findVisualAdsByStyle(VisualAd.STYLE_BANNER_XLARGE).single().style().size)
        val video = s.findUnderwritingById(502)!!
        assertTrue(video.hasVideoPreroll() && !video.hasAudioPreroll() && !video.isSkippable)
        assertEquals(listOf("breaking", "events"), s.pushNotificationTopics.map { it.topic })
    }

    @Test
    fun stationGroup() {
        val group = api.getStationGroup(5, arrayOf(Codec.MP3)).blockingGet()
        // The group comes back with ids 5, 7, 9, 10 and 11 in group order 1 to 5.
        assertEquals(listOf(5, 7, 9, 10, 11), group.map { it.id })
        assertEquals(listOf(1, 2, 3, 4, 5), group.map { it.stationGroupOrder })
        assertEquals("KCRC 88.5 FM", group[1].name)
        assertEquals(listOf(10, 11), group[2].stationChannelOrder)
    }

    @Test
    fun onDemandOverview() {
        // The first two programs are a news program with day grouping and a video show with
        // separate grouping.
        val (news, show) = api.getOnDemandOverview(5).blockingGet().programs
        assertEquals(listOf("Morning Edition", Codec.AUDIO, 2, 40, Program.ProgramGroupingStyle.DAY),
            listOf(news.title, news.mediaType, news.displayOrder, news.popularityScore, news.groupingStyle))
        val segment = news.segments[0]
        assertEquals("$base/stories/3011", segment.url)
        // The segment's air date is this exact UTC instant.
        assertEquals(Date.from(java.time.Instant.parse("2026-12-01T12:30:00Z")), segment.airDate)
        assertTrue(segment.hasAudio() && !segment.hasVideo())
        assertEquals(listOf(true, Codec.VIDEO, 100, Program.ProgramGroupingStyle.SEPARATE),
            listOf(show.isShow, show.mediaType, show.displayOrder, show.groupingStyle))
        assertEquals("https://player.vimeo.com/video/76979871", show.segments[0].videoUrl)
        assertTrue(show.segments[0].hasVideo())
    }

    @Test
    fun errors() {
        // A missing station gives a response with code 404, while a missing overview is raised as
        // an HttpException.
        assertEquals(404, api.getStation(99, null).blockingGet().code())
        api.getOnDemandOverview(99).test().await().assertError(HttpException::class.java)

        val reported = mutableListOf<Throwable>()
        // The crash reporter collects every throwable reported while parsing.
        RbmApi.config.crashReporter = java.util.function.Consumer { reported.add(it) }
        // A station whose id is "x" cannot be parsed. The call fails with an IOException, and the
        // error is reported once.
        server.route("/v2/stations/8.xml") { StubServer.send(it, 200, "<station><id>x</id></station>".toByteArray()) }
        api.getStation(8, null).test().await().assertError(java.io.IOException::class.java)
        assertEquals(1, reported.size)
        // Clearing the reporter keeps this test's list out of later tests that share the config.
        RbmApi.config.crashReporter = null
    }

    @Test
    fun requestInterceptor() {
        val seen = mutableListOf<com.sun.net.httpserver.HttpExchange>()
        // The route records each exchange before serving the file. It also matches the longer
        // /none path, which becomes the second entry.
        server.route("/v2/stations/7") { seen.add(it); server.serveFile(it, "v2/stations/7.xml") }
        api.getStation(7, arrayOf(Codec.MP3, Codec.AAC)).blockingGet()
        val headers = seen[0].requestHeaders
        assertEquals(okhttp3.Credentials.basic("listener", "secret"), headers.getFirst("Authorization"))
        // No internal control header reaches the server.
        assertTrue(headers.keys.none { it.startsWith("X-Internal", ignoreCase = true) })
        // The accepted codecs travel as one comma-joined query value.
        assertEquals("accepts_media_types=MP3,AAC", seen[0].requestURI.query)

        // A bare client with only the interceptor shows that the NONE marker is handled by the
        // interceptor itself.
        val client = OkHttpClient.Builder().addInterceptor(RequestInterceptor(credentials)).build()
        client.newCall(Request.Builder().url("$base/v2/stations/7/none")
            .header(RbmWebApi.X_INTERNAL_AUTHORIZATION, RbmWebApi.NONE).build()).execute().close()
        // With the marker set to NONE, no Authorization header is added.
        assertNull(seen[1].requestHeaders.getFirst("Authorization"))
        // The marker header is removed before the request is sent.
        assertFalse(seen[1].requestHeaders.containsKey(RbmWebApi.X_INTERNAL_AUTHORIZATION))
    }
}
