/*
 * Loads a station's now-playing feed and turns it into a processed list of song events. For a
 * daily format, load first tries a database cache and falls back to an HTTP request whose body is
 * then cached; other formats always go to the network. The body goes to a parser chosen once per
 * instance from the station's format. That parser adapts the text to the parser's input, parses it
 * and converts each song into an event with a format-specific time parser. Old events are then
 * dropped and the rest processed, all on the IO scheduler.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.google.common.net.MediaType
import com.calravel.App
import com.calravel.commons.connection.http.Httpx
import com.calravel.commons.lang.LangUtils
import com.calravel.commons.xml.dom.Dom
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParsers
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.MetadataMap
import com.calravel.pra.common.android.Assets
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Station
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.threeten.bp.Duration

/**
 * cacheLifespan only reaches DbCache, so it has no effect for formats that are not daily.
 */
internal class DataLoader(private val station: Station, private val cacheLifespan: Duration) {
    private val sourceUrl = station.displayLiveStreamUrl
    private val format = station.displayLiveStreamFormat
    /**
     * Failures in building the parser are kept here instead of being thrown from the constructor.
     * An unsupported format or a missing mapping therefore shows up later as a failed Single from
     * load.
     */
    private val parser: Result<(String) -> Result<Stream<SongEvent>>> = runCatching { createParser(station) }
    private val testData: String
        get() = "test/WCPE_Playlist.json"

    fun load(): Single<List<SongEvent>> {
        // format is asserted here when load is called, so a null format throws before anything is
        // subscribed.
        val cache = if (format!!.isDaily)
            DbCache(sourceUrl, cacheLifespan, App.ctx()!!.cacheDb().keyValueDao())
        else null

        val loadFromCache: () -> Maybe<String> = { cache?.load() ?: Maybe.empty() }
        val saveToCache: (String) -> Unit = { response -> cache?.save(response) }

        // defer runs the cache read and the network request only on subscription. concat
        // subscribes to fromNetwork only if fromCache completes empty.
        val fromCache = Maybe.defer(loadFromCache)
        // Only freshly fetched bodies are saved; a body served from the cache is not written back.
        val fromNetwork = Maybe.defer { loadFromNetwork() }.doOnSuccess(saveToCache)

        // Cached data, when present, is used instead of a network request
        return Maybe.concat(fromCache, fromNetwork)
            .firstOrError()
            .map { parse(it) }
            .flatMap { it.toSingle() }
            .map { SongEventProcessor.removeOld(it) }
            .map { SongEventProcessor.process(it) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * If the parser could not be built, that failure is returned unchanged. Otherwise the body
     * goes through the built function, which catches its own exceptions.
     */
    private fun parse(body: String): Result<Stream<SongEvent>> = parser.flatMap { it(body) }

    // Applies transform to a successful value; a failure is passed on unchanged
    @Suppress("UNCHECKED_CAST")
    inline fun <R, T> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> =
        if (isSuccess) transform(getOrThrow()) else this as Result<R>

    override fun toString(): String {
        return "DataLoader{" +
                "station.id=${station.id}" +
                ", sourceUrl='$sourceUrl'" +
                ", format='$format'" +
                ", parser=$parser" +
                "}"
    }

    /**
     * Only XML and JSON formats get an Accept header; any other format sends the request with no
     * extra headers. A null body throws inside the callable, so subscribers receive it as an
     * error.
     */
    private fun loadFromNetwork(): Maybe<String> {
        checkNotNull(format) { "Station's displayLiveStreamFormat is not set " }

        val headers = buildMap {
            when {
                format.isXml -> put("Accept", MediaType.XML_UTF_8.toString())
                format.isJson -> put("Accept", MediaType.JSON_UTF_8.toString())
            }
        }

        return Maybe.fromCallable<String> {
            // With TEST on, the bundled test asset is read instead of making a request.
            if (TEST) Assets.read(App.ctx(), testData)
            else Httpx.request(sourceUrl)
                .headers(headers)
                .execute()
                .body!!
                .string()
        }
    }

    @Suppress("ConstPropertyName")
    companion object {
        private const val TAG = "NowPlaying.DataLoader"
        private val TEST = false

        /**
         * Throws for a null format, an unsupported format, or a mapping format with no mapping
         * set; the mapping is read here, before any parsing. Snapshot formats time events as an
         * offset from now, and daily formats read ISO 8601 times using the station's UTC offset.
         */
        private fun createParser(station: Station): ParserDef {
            val displayLiveStreamFormat =
                requireNotNull(station.displayLiveStreamFormat) { "station's displayLiveStreamFormat is not set" }

            val utcOffset = LangUtils.intValue(station.timeZoneOffset)

            return when (displayLiveStreamFormat) {
                NpDataFormat.NPR_COMPOSER_DATA -> compose(
                    parserSupplier = nprComposerSupplier,
                    inputDataAdapter = nprComposerAdapter,
                    timeParser = TimeParsers.durationFromNow(Duration.ofSeconds(15)),
                )

                NpDataFormat.MAPPING_DAILY_XML -> compose(
                    parserSupplier = mapper(mapDailyXmlConstructor, station.requireDisplayLiveStreamMapping),
                    inputDataAdapter = mapDailyXmlAdapter,
                    timeParser = TimeParsers.iso8601(utcOffset),
                )

                NpDataFormat.MAPPING_DAILY_JSON -> compose(
                    parserSupplier = mapper(mapDailyJsonConstructor, station.requireDisplayLiveStreamMapping),
                    inputDataAdapter = mapDailyJsonAdapter,
                    timeParser = TimeParsers.iso8601(utcOffset),
                )

                NpDataFormat.MAPPING_SNAPSHOT_XML -> compose(
                    parserSupplier = mapper(mapSnapshotXmlConstructor, station.requireDisplayLiveStreamMapping),
                    inputDataAdapter = { Dom.parseDoc(it).documentElement },
                    timeParser = TimeParsers.durationFromNow(Duration.ofSeconds(15)),
                )

                NpDataFormat.MAPPING_SNAPSHOT_JSON -> compose(
                    parserSupplier = mapper(mapSnapshotJsonConstructor, station.requireDisplayLiveStreamMapping),
                    inputDataAdapter = mapSnapshotJsonAdapter,
                    timeParser = TimeParsers.durationFromNow(Duration.ofSeconds(15)),
                )

                else -> error("Unsupported format: $displayLiveStreamFormat")
            }
        }

        /**
         * The supplier builds a new MetadataMap and parser on each call, and compose calls it once
         * per parsed body.
         */
        private fun <T> mapper(mapperFactory: (MetadataMap) -> Parser<T>, displayLiveStreamMapping: String): () -> Parser<T> =
            { mapperFactory(MetadataMap(displayLiveStreamMapping)) }

        /**
         * Exceptions from the supplier, the adapter or the parse call become a failed Result. The
         * conversion of each SongInfo into an event is only attached to the stream here.
         */
        private fun <R, T> compose(
            parserSupplier: () -> Parser<T>,
            inputDataAdapter: (R) -> T,
            timeParser: TimeParser,
        ): (R) -> Result<Stream<SongEvent>> = { input ->
            runCatching { parserSupplier().parse(inputDataAdapter(input)).map(toEventWith(timeParser)) }
        }

        private val Station.requireDisplayLiveStreamMapping: String
            get() = requireNotNull(displayLiveStreamMapping) { "station's displayLiveStreamMapping is not set" }

        private fun toEventWith(timeParser: TimeParser): (SongInfo) -> SongEvent = { it.toEvent(timeParser) }
    }
}

/**
 * The shape held by parser: body text in, a stream of song events or a failure out.
 */
typealias ParserDef = (String) -> Result<Stream<SongEvent>>
