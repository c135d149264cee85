/*
 * Describes one media entry: the server uri, content type, info, optional ad tag, backup uris,
 * metadata and a function applied to the uri before loading. SbtMediaSourcePreparation fills
 * resolvedUris with track uris, and getResolvedUri and getAllUrls read the uris to use.
 */
package com.calravel.player

import android.net.Uri
import com.google.common.base.MoreObjects
import com.calravel.commons.func.Function

class SbtMediaItem(

    val originalUri: Uri,

    // Items can be playable or not
    val contentType: SbtMediaSource.ContentType = SbtMediaSource.ContentType.ITEM_ON_DEMAND,

    val sbtMediaInfo: SbtMediaInfo = SbtMediaInfo.EMPTY,

    val adTagUri: Uri? = null,

    private val backupUrls: List<Uri>? = null,

    val metadata: Map<String, Any?> = emptyMap(),

    // Prepare function.
    val onPrepare: Function<Uri, Uri> = Function.identity()

) {

    // The uri which can differ from the uri received from the server and even change.
    var resolvedUris: Array<Uri>? = null
        set(value) {
            // Stores a copy so that later changes to the caller's array do not alter this item.
            field = value?.copyOf()
        }

    /**
     * Returns null both when nothing has been resolved yet and when the resolved array is empty.
     */
    fun getResolvedUri(): Uri? {
        return resolvedUris
            ?.takeIf(Array<out Uri>::isNotEmpty)
            ?.first()
    }

    /**
     * Original first, then backups in order; for example, two backups give a list of three.
     */
    fun getAllUrls(): List<Uri> {
        val backupUrls = this.backupUrls ?: emptyList()
        return buildList(backupUrls.size + 1) {
            add(originalUri)
            addAll(backupUrls)
        }
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("originalUri", originalUri)
            .add("contentType", contentType)
            .toString()
    }

}
