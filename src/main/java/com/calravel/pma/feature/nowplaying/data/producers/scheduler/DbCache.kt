package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.calravel.pra.app.cache.CacheRecord
import com.calravel.pra.app.cache.CacheRecordDao
import io.reactivex.rxjava3.core.Maybe
import org.threeten.bp.Duration

/**
 * Keeps the last feed body read from url in the app's key-value cache for lifespan. The record's
 * value is the save time in epoch milliseconds, a line break, then the body.
 */
internal class DbCache(private val url: String?, private val lifespan: Duration, private val dao: CacheRecordDao) {

    /** The body saved less than lifespan ago, or nothing. */
    fun load(): Maybe<String> = Maybe.defer {
        // Records without a line break or with a non-numeric time are skipped; of several fresh
        // records for the key, the newest wins.
        val fresh = url?.let { dao.findByKey(key(it)) }.orEmpty()
            .mapNotNull { it.value?.split('\n', limit = 2)?.takeIf { parts -> parts.size == 2 } }
            .filter { (time, _) -> time.toLongOrNull()?.let { System.currentTimeMillis() - it < lifespan.toMillis() } == true }
            .maxByOrNull { (time, _) -> time.toLong() }
        // Only the first line break splits, so a body with its own line breaks stays whole:
        // "123\na\nb" gives "a\nb".
        if (fresh == null) Maybe.empty<String>() else Maybe.just(fresh[1])
    }

    fun save(body: String) {
        // Without a url there is no key, and nothing is saved.
        if (url == null) return
        dao.insert(CacheRecord.create(key(url), "${System.currentTimeMillis()}\n$body"))
    }

    private fun key(url: String) = "np-feed:$url"
}
