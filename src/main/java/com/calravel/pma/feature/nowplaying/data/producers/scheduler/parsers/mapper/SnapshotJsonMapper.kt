/*
 * Resolves a split metadata path against a JSON object for the base mapper: each segment but the
 * last must name a nested object, and the last is read as a string.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import android.util.Log
import com.calravel.commons.lang.LangUtils
import org.json.JSONException
import org.json.JSONObject

class SnapshotJsonMapper(map: MetadataMap) :
    SnapshotBaseMapper<JSONObject>(map) {

    companion object {
        private const val TAG = "SnapshotJsonMapper"
    }

    override fun findValue(data: JSONObject, path: List<String>): String? {
        var node: JSONObject = data

        // For ["song","artist"] limit is 1, so node becomes data.song and "artist" is read from
        // it.
        val limit = path.size - 1
        for (i in 0 until limit) {
            val key = path[i]

            try {
                node = node.getJSONObject(key)
            } catch (e: JSONException) {
                Log.w(TAG, String.format("Json parsing error for path %s, segment %s. Cause: %s", path, key, e.message))
                return null
            }
        }
        return fix(LangUtils.optString(node, path[limit]))

    }

    private fun fix(string: String?): String? {
        return string?.trim()?.let {
            // After trimming, a lone "-" counts as no value.
            if (it == "-") null else it
        }
    }
}
