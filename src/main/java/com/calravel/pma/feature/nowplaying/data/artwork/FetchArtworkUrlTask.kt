/*
 * Fills in a song's artwork URL. An existing thumbnail is only rewritten, while an empty one is
 * filled from a station overlay default or from a search. The search tries a process-wide memory
 * map, then the key-value database, then term combinations sent to the iTunes search endpoint.
 * Hits are copied into the caches that were checked before them. All lookups use a CacheKey built
 * from the whitespace-cleaned song fields.
 */
package com.calravel.pma.feature.nowplaying.data.artwork

import android.util.Log
import com.annimon.stream.Optional
import com.annimon.stream.Stream
import com.google.common.base.CharMatcher
import com.google.common.base.Joiner
import com.google.common.base.Supplier
import com.google.common.net.UrlEscapers
import com.calravel.App
import com.calravel.commons.connection.http.Httpx
import com.calravel.commons.lang.LangUtils
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.getPlaylistThumbnailElementOverlayOptional
import com.calravel.pra.app.cache.CacheRecord
import com.calravel.pra.app.cache.CacheRecordDao
import com.calravel.rbm.data.Station
import java.util.Collections
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG: String = "FetchArtworkUrlTask"
/**
 * The memory cache holds at most this many entries, because putInMem empties it completely once
 * the limit is reached.
 */
private const val CACHE_SIZE = 10
private const val ITUNES_SEARCH_TMPL: String =
    "https://itunes.apple.com/search?media=music&term=%s&limit=1"

private val CACHE_MEM: MutableMap<CacheKey, Optional<String>> =
    Collections.synchronizedMap(LinkedHashMap(CACHE_SIZE))

fun searchForImage(songInfo: SongInfo, station: Station?): SongInfo {
    if (LangUtils.isNotEmpty(songInfo.thumbnailUrl)) {
        return fixArkivUrl(songInfo)
    } else {
        val playlistThumbnailElementOverlayOptional =
            Optional.ofNullable(getPlaylistThumbnailElementOverlayOptional(station!!))
        val fallbackUrl: Optional<String> = playlistThumbnailElementOverlayOptional
            .map { overlay -> defaultUrl(overlay) }
        val overrideSearch: Boolean = playlistThumbnailElementOverlayOptional
            .mapToBoolean { overlay -> forceOverride(overlay) }
            .orElse(false)
        // When the overlay forces an override, the search is skipped and its default URL is used;
        // otherwise the default fills in only if the search finds nothing.
        val url: String? = (
            if (overrideSearch) fallbackUrl
            else searchArtworkUrl(songInfo).or { fallbackUrl }
            ).orElse(null)
        // Nothing found leaves the song without artwork.
        songInfo.thumbnailUrl = url ?: ""

        return songInfo
    }
}

private fun fixArkivUrl(songInfo: SongInfo): SongInfo {
    // For URLs on this host, the /thumb/ path segment is swapped for /full/; other URLs pass
    // through unchanged.
    if ((songInfo.thumbnailUrl.startsWith("http://www.arkivmusic.com"))
        ||
        songInfo.thumbnailUrl.startsWith("https://www.arkivmusic.com")
    ) {
        songInfo.thumbnailUrl = songInfo.thumbnailUrl.replace("/thumb/", "/full/")
    }
    return songInfo
}

/**
 * Asks the memory cache, then the database cache, then the network. A source that knows the
 * answer yields a present outer Optional; an empty inner Optional means no artwork was found.
 */
private fun searchArtworkUrl(song: SongInfo): Optional<String> {
    val artist: String = cleanTerm(song.artistName)
    val track: String = cleanTerm(song.trackName)
    val album: String = cleanTerm(song.collectionName)
    val composer: String = cleanTerm(song.composerName)
    val conductor: String = cleanTerm(song.conductor)
    // Memory and database lookups both use this key, so songs whose cleaned fields match share one
    // cached answer.
    val key: CacheKey = CacheKey.from(artist, track, album, composer, conductor)
    return Stream.of<Supplier<Optional<Optional<String>>>>(
        Supplier {
            Optional.ofNullable(CACHE_MEM.get(key))
                .executeIfPresent(::memHit)
        },
        Supplier {
            // The database is keyed by the string form of the content hash, the same form putInDb
            // writes; only the first matching record is read.
            val list: List<CacheRecord> = cacheDb().findByKey(key.hashCode().toString())
            if (list.isEmpty()) {
                return@Supplier Optional.empty()
            }
            // A null stored value becomes a present but empty answer, and that empty answer is
            // cached in memory too.
            val fromDb: Optional<Optional<String>> = Optional.of(Optional.ofNullable(list.get(0).value))
            fromDb.executeIfPresent(::dbHit)
                .executeIfPresent { url -> putInMem(key, url) }
        },
        Supplier {
            // A row is kept only if every term is non-empty, and is then joined into one string;
            // duplicates are dropped and the first row the lookup answers wins. For example, with
            // composer and conductor empty and album K, the first row joins to "A T K", and the
            // fourth row gives the same string and is removed by distinct.
            val result: String? = arrayOf(
                arrayOf(artist, track, join(composer, conductor, album)),
                arrayOf(artist, track, composer),
                arrayOf(artist, track, conductor),
                arrayOf(artist, track, album),
                arrayOf(composer, track, join(artist, conductor, album)),
                arrayOf(composer, track, artist),
                arrayOf(composer, track, conductor),
                arrayOf(composer, track, album),
                arrayOf(artist, track),
                arrayOf(composer, join(artist, conductor, album)),
                arrayOf(composer, artist),
                arrayOf(composer, conductor),
                arrayOf(composer, album),
                arrayOf(composer, track)
            )
                .filter(::isValid)
                .map { terms -> join(*terms) }
                .distinct()
                .firstNotNullOfOrNull(::tryLookup)
            val url: Optional<String>
            if (result != null) {
                url = Optional.of(result)
                putInMem(key, url)
                putInDb(key, url)
            } else {
                Log.w(TAG, "Failed to load from network")
                url = Optional.empty()
            }
            // This result is always present, so the stream below ends with this source's answer
            // whenever the earlier ones miss.
            return@Supplier Optional.of(url)
        }
    )
        .map { source -> source.get() }
        .filter { answer -> answer.isPresent }
        .findFirst()
        .flatMap { answer -> answer.flatMap { it } }
}

private fun memHit(url: Optional<String>) {
    Log.d(TAG, "Artwork url found in memory cache")
}

private fun dbHit(url: Optional<String>) {
    Log.d(TAG, "Artwork url found in database cache")
}

private fun putInMem(key: CacheKey, url: Optional<String>) {
    // Clearing everything rather than evicting one entry keeps the size at or below the limit.
    if (CACHE_MEM.size == CACHE_SIZE) {
        CACHE_MEM.clear()
    }
    CACHE_MEM.put(key, url)
}

private fun putInDb(key: CacheKey, url: Optional<String>) {
    // Stored under the same key that the database lookup uses
    cacheDb().insert(CacheRecord.create(key.hashCode().toString(), url.orElse(null)))
}

private fun cacheDb(): CacheRecordDao {
    return App.ctx()!!.cacheDb().keyValueDao()
}

private fun join(vararg terms: String): String {
    // Empty strings are not skipped, so cleanTerm trims the extra spaces they leave; for example,
    // join("", "C") gives "C".
    val term = Joiner.on(' ').skipNulls().join(terms)
    return cleanTerm(term)
}

private fun cleanTerm(value: CharSequence): String {
    return CharMatcher.whitespace().trimAndCollapseFrom(value, ' ')
}

private fun isValid(terms: Array<String>): Boolean {
    // The result is true only for a non-empty array in which every term is non-empty; the loop
    // stops at the first empty one.
    var ret: Boolean = !LangUtils.isEmpty(terms)
    var i: Int = 0
    while (ret && i < terms.size) {
        ret = LangUtils.isNotEmpty(terms[i++])
    }
    return ret
}

private fun tryLookup(joinedTerms: String): String? {
    val escaped: String = UrlEscapers.urlFormParameterEscaper().escape(joinedTerms)
    val url: String = String.format(ITUNES_SEARCH_TMPL, escaped)

    val json: String? = Httpx.getStringQuietly(url)
    // The size segment 100x100 in the returned URL is swapped for 500x500; the result is null when
    // the response held no artwork.
    return getAlbumArt(json)?.replace("100x100", "500x500")
}

private fun getAlbumArt(jsonString: String?): String? {
    if (LangUtils.isEmpty(jsonString)) return null

    try {
        val json: JSONObject = JSONObject(jsonString!!)
        // Missing keys, malformed text and an empty results array all end in null, because JSON
        // errors are printed rather than thrown.
        if (json.getInt("resultCount") > 0) {
            val results: JSONArray = json.getJSONArray("results")
            val firstResult: JSONObject = results.getJSONObject(0)
            return firstResult.getString("artworkUrl100")
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }

    return null
}
