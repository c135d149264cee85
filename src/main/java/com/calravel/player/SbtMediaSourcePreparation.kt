/*
 * Runs the asynchronous loading of one item. The chain passes the original uri through the item's
 * onPrepare function, loads a Tracklist from it on the io scheduler, stores the parsed track uris
 * on the item and reports to SbtMediaSourceBase on the main thread. The work is cached, so each
 * execute() attaches a new subscriber to a single run, and cancel() only detaches the current
 * subscriber.
 */
package com.calravel.player

import android.net.Uri
import android.util.Log
import com.calravel.commons.rx.singleFromCallable
import com.calravel.player.util.playlist.Tracklist
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

class SbtMediaSourcePreparation(
    private val sbtMediaSourceBase: SbtMediaSourceBase,
    private val index: Int
) {

    /**
     * getItem throws IndexOutOfBoundsException for an index outside the list, so construction
     * fails for such indexes.
     */
    private val item: SbtMediaItem = sbtMediaSourceBase.getItem(index)
    /**
     * Holds the current subscriber; DisposableHelper.set disposes whatever it held before.
     */
    private val request: AtomicReference<Disposable> = AtomicReference()
    private val preparation: Completable

    init {
        val onPrepare = item.onPrepare
        val originalUri = item.originalUri
        // Resolve the uri, load its tracklist and store the track uris on the item
        preparation = singleFromCallable<Uri> { onPrepare.apply(originalUri) }
            .map { URL(it.toString()) }
            .flatMap { Tracklist.fromUrl(it) }
            .map(::asUris)
            .doOnSuccess(item::resolvedUris::set)
            .ignoreElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // Cached so that repeated execute() calls share a single run
            .cache()
    }

    /**
     * A second call disposes the first subscriber, so only the latest one reports; the cached
     * chain replays its stored success or error to it.
     */
    fun execute() {
        DisposableHelper.set(request, preparation.subscribe(
            { sbtMediaSourceBase.onItemPrepared(index, item) },
            { sbtMediaSourceBase.onItemPrepError(index, item, it) }
        ))
    }

    /**
     * Only stops this subscriber from being called; the cached upstream may already be finished,
     * and a later execute() subscribes again.
     */
    fun cancel() {
        DisposableHelper.set(request, null)
    }

    private companion object {

        private const val TAG = "SbtMediaSourcePreparati"

        /**
         * Tracks whose url fails to parse are skipped, so the array can be shorter than the
         * tracklist or empty, and an empty one makes getResolvedUri return null.
         */
        fun asUris(tracklist: Tracklist): Array<Uri> {
            return tracklist.tracks
                .mapNotNull { toUriOrNull(it.url) }
                .toTypedArray()
        }

        private fun toUriOrNull(url: URL): Uri? {
            return try {
                Uri.parse(url.toString())
            } catch (e: Exception) {
                Log.w(TAG, "Can't parse track url: $e")
                null
            }
        }

    }

}
