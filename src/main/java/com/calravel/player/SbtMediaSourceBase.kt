/*
 * Holds a fixed list of media items and hands out one lazily created SbtMediaSourcePreparation per
 * index. Source preparation completes synchronously and only notifies the listener, while item
 * preparation runs asynchronously and reports back through onItemPrepared and onItemPrepError.
 * cancel() resets the source to IDLE and cancels every preparation created so far.
 */
package com.calravel.player

import android.util.SparseArray

class SbtMediaSourceBase(
    items: List<SbtMediaItem>
) : SbtMediaSource {

    /**
     * Copied, so changes to the caller's list after construction are not seen here.
     */
    private val items: List<SbtMediaItem> = ArrayList(items)
    /**
     * Keyed by item index and filled on first prepareItem for that index.
     */
    private val preparations: SparseArray<SbtMediaSourcePreparation> = SparseArray()

    private var preparationState: SbtMediaSource.PreparationState = SbtMediaSource.PreparationState.IDLE
    private var listener: SbtMediaSource.Listener? = null

    /**
     * While set, successful item results are not forwarded to the listener; prepare() from IDLE
     * clears it.
     */
    private var cancelled: Boolean = false

    override fun getFirstItemIndex(): Int = if (size > 0) { 0 } else { -1 }
    /**
     * With size 3, index 1 gives 2 and index 2 gives -1; with size 0 the range 0..-2 is empty, so
     * every index gives -1.
     */
    override fun getNextItemIndex(index: Int): Int = if (index in 0..size - 2) { index + 1 } else { -1 }
    override fun getPreviousItemIndex(index: Int): Int = if (index in 1 until size) { index - 1 } else { -1 }

    override fun getItems(): List<SbtMediaItem> = items
    override fun getSize(): Int = items.size

    override fun getItem(index: Int): SbtMediaItem {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException()
        }
        return items[index]
    }

    override fun getPreparationState(): SbtMediaSource.PreparationState {
        return preparationState
    }

    override fun getListener(): SbtMediaSource.Listener? {
        return listener
    }

    override fun setListener(listener: SbtMediaSource.Listener?) {
        this.listener = listener
    }

    /**
     * From IDLE the state becomes DONE and the listener is notified at once; from DONE it is
     * notified again; any other state does nothing.
     */
    override fun prepare() {
        when (getPreparationState()) {
            SbtMediaSource.PreparationState.IDLE -> {
                cancelled = false
                prepareSourceInternal()
            }
            SbtMediaSource.PreparationState.DONE -> {
                notifyPrepared()
            }
            else -> {
            }
        }
    }

    /**
     * Calling this again for the same index reuses the same preparation, whose cached work is not
     * repeated.
     */
    override fun prepareItem(index: Int) {
        getPreparation(index).execute()
    }

    /**
     * The preparations stay in the map, so a later prepareItem reuses them.
     */
    override fun cancel() {
        cancelled = true
        preparationState = SbtMediaSource.PreparationState.IDLE
        var i = 0
        val cnt = preparations.size()
        while (i < cnt) {
            preparations.valueAt(i)
                .cancel()
            ++i
        }
    }

    override fun toString(): String {
        return "SbtMediaSourceBase{" +
            "items=" + getItems() +
            ", preparationState=" + getPreparationState() +
            ", listener=" + getListener() +
            '}'
    }

    private fun prepareSourceInternal() {
        preparationState = SbtMediaSource.PreparationState.DONE
        notifyPrepared()
    }

    private fun notifyPrepared() {
        val listener = getListener()
        if (listener != null) {
            listener.onSourcePrepared()
        }
    }

    private fun getPreparation(index: Int): SbtMediaSourcePreparation {
        var preparation: SbtMediaSourcePreparation? = preparations.get(index)
        if (null == preparation) {
            preparation = SbtMediaSourcePreparation(this, index)
            preparations.put(index, preparation)
        }
        return preparation
    }

    fun onItemPrepared(index: Int, item: SbtMediaItem) {
        if (cancelled) {
            return
        }
        val listener = getListener()
        if (listener != null) {
            listener.onItemPrepared(index, item)
        }
    }

    fun onItemPrepError(index: Int, item: SbtMediaItem, throwable: Throwable) {
        // Dropped because its cached result is the error, so the next prepareItem for this index
        // builds a fresh preparation and retries.
        preparations.remove(index)
        val listener = getListener()
        if (listener != null) {
            listener.onItemError(index, item, throwable)
        }
    }

}
