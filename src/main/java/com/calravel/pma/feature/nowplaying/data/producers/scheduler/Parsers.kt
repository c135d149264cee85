/*
 * For each feed format, pairs a parser factory with an adapter that turns the raw response text
 * into that parser's input type. The mapper factories take a MetadataMap, while the NPR composer
 * parser takes none and reads the text as it is. Two helpers serve the loading pipeline: one turns
 * a Result into a Single, the other turns a parsed song into a SongEvent.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.calravel.commons.xml.dom.Dom
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.DailyJsonMapper
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.DailyXmlMapper
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.MetadataMap
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.SnapshotJsonMapper
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.SnapshotXmlMapper
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.npr.NprComposerDataParser
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject
import org.w3c.dom.Element

// The parser and the input form that DataLoader puts together for each NpDataFormat.

internal val nprComposerSupplier: () -> Parser<String> = ::NprComposerDataParser
/**
 * The text passes through unchanged.
 */
internal val nprComposerAdapter: (String) -> String = { it }

internal val mapDailyXmlConstructor: (MetadataMap) -> Parser<Element> = ::DailyXmlMapper
/**
 * The mapper gets the document's root element.
 */
internal val mapDailyXmlAdapter: (String) -> Element = { Dom.parseDoc(it).documentElement }

internal val mapDailyJsonConstructor: (MetadataMap) -> Parser<JSONObject> = ::DailyJsonMapper
/**
 * org.json's constructor throws JSONException when the text is not a single JSON object.
 */
internal val mapDailyJsonAdapter: (String) -> JSONObject = ::JSONObject

/**
 * No adapter is paired with this one here.
 */
internal val mapSnapshotXmlConstructor: (MetadataMap) -> Parser<Element> = ::SnapshotXmlMapper

internal val mapSnapshotJsonConstructor: (MetadataMap) -> Parser<JSONObject> = ::SnapshotJsonMapper
internal val mapSnapshotJsonAdapter: (String) -> JSONObject = ::JSONObject

/**
 * Success becomes Single.just and failure becomes Single.error with the same throwable, so a parse
 * failure reaches the subscriber's error path instead of being thrown.
 */
internal fun <T : Any> Result<T>.toSingle(): Single<T> = fold({ Single.just(it) }, { Single.error<T>(it) })

/** The song as an event over the interval that the time parser reads from it. */
internal fun SongInfo.toEvent(timeParser: TimeParser): SongEvent =
    SongEvent.Builder().interval(timeParser.parse(this)).value(this).build()
