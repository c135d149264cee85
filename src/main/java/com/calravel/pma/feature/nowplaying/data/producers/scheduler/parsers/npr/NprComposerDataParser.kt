/*
 * Turns one NPR composer JSON response into at most one SongInfo, returned as a Stream of zero or
 * one items. The song object is taken from the top level or from onNow. Its text fields are then
 * copied onto a fresh SongInfo, each one trimmed and falling back to the value the SongInfo
 * already holds. Thumbnail and purchase links follow their own fallback rules.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.npr

import com.annimon.stream.Stream
import com.calravel.commons.lang.LangUtils
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import org.json.JSONObject

class NprComposerDataParser : Parser<String> {

    override fun parse(data: String): Stream<SongInfo> {
        return Stream.ofNullable(parseAsJson(data))
    }

    private fun parseAsJson(jsonResponse: String): SongInfo? {
        // org.json throws JSONException on text that is not a JSON object; it is not caught here,
        // so it reaches the caller of parse.
        val jsonData = JSONObject(jsonResponse)

        // A top-level "song" wins over "onNow.song"; with neither, null makes parse return an
        // empty Stream.
        val songInfoJson = jsonData.optJSONObject("song") ?:jsonData.optJSONObject("onNow")?.optJSONObject("song") ?: return null

        return parseSongInfoJson(SongInfo(), songInfoJson)
    }

    private fun parseSongInfoJson(item: SongInfo, itemJson: JSONObject): SongInfo? {
        // Each read passes the current property as its default, so an absent key leaves the
        // SongInfo value in place before the trim.
        item.artistName = LangUtils.optString(itemJson, "artistName", item.artistName).trim()
        item.composerName = LangUtils.optString(itemJson, "composerName", item.composerName).trim()
        item.trackName = LangUtils.optString(itemJson, "trackName", item.trackName).trim()
        item.collectionName = LangUtils.optString(itemJson, "collectionName", item.collectionName).trim()
        item.conductor = LangUtils.optString(itemJson, "conductor", item.conductor).trim()
        item.trackNumber = LangUtils.optString(itemJson, "trackNumber", item.trackNumber).trim()
        item.ensembles = LangUtils.optString(itemJson, "ensembles", item.ensembles).trim()
        item.copyright = LangUtils.optString(itemJson, "copyright", item.copyright).trim()

        // First, try the imgURL tag:
        item.thumbnailUrl = LangUtils.optString(itemJson, "imgURL", item.thumbnailUrl).trim()

        // Next try the artworkUrl tags:
        if (item.thumbnailUrl.isEmpty()) {
            // Each artwork key is tried only while the thumbnail is still empty after trim, giving
            // the order imgURL, artworkUrl400, artworkUrl100.
            item.thumbnailUrl = LangUtils.optString(itemJson, "artworkUrl400", item.thumbnailUrl).trim()
        }
        if (item.thumbnailUrl.isEmpty()) {
            item.thumbnailUrl = LangUtils.optString(itemJson, "artworkUrl100", item.thumbnailUrl).trim()
        }

        // Purchase links change only when a "buy" key exists; otherwise the SongInfo defaults
        // stay.
        if (itemJson.has("buy")) {
            // check for updated purchase URLs
            val buy = itemJson.optJSONObject("buy")
            item.itunesUrl = LangUtils.optString(buy, "itunes", item.itunesUrl).trim()
            item.amazonUrl = LangUtils.optString(buy, "amazon", item.amazonUrl).trim()
            item.arkivUrl = LangUtils.optString(buy, "arkiv", item.arkivUrl).trim()
        }

        // Returns the instance passed in, filled in place.
        return item
    }

}
