package com.calravel.async

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A piece of screen state [S] that loads its data [T] once, off the main thread, for whichever
 * holder [H] shows it now: [execute] starts the request; the [holder] set before or after the
 * result is in gets [Holder.onResult] on the main thread once it is; a holder taken away gets
 * nothing more.
 */
abstract class AsyncExtra<T : Any, S : AsyncExtra<T, S, H>, H : AsyncExtra.Holder<S>> {

    interface Holder<S> {
        fun onResult(state: S)
    }

    /** The request's outcome; null until it is in. */
    var result: Result<T>? = null
        private set

    var holder: H? = null
        set(value) {
            field = value
            // A holder set after the result is in gets it at once, so a late holder misses
            // nothing.
            if (result != null) value?.onResult(self())
        }

    private var request: Disposable? = null

    abstract fun performRequest(): T

    /** Starts the request, the first time only. */
    fun execute() {
        // request is never cleared, so a second call does nothing, even after cancel.
        if (request != null) return
        request = Single.fromCallable { performRequest() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onRequestResult(Result.success(it)) }, { onRequestResult(Result.failure(it)) })
    }

    /** Drops a request still running: its result never comes. */
    fun cancel() {
        request?.dispose()
    }

    protected open fun onRequestResult(result: Result<T>) {
        this.result = result
        // Runs on the main thread. With no holder, the result waits in result for the next holder
        // set.
        holder?.onResult(self())
    }

    /**
     * Holds only while each subclass names itself as S.
     */
    @Suppress("UNCHECKED_CAST")
    private fun self(): S = this as S
}
