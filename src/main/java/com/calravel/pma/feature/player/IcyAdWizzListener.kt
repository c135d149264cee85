package com.calravel.pma.feature.player

import com.calravel.player.stream.icy.IcyMetadata
import com.calravel.player.stream.icy.IcyReader

/**
 * Finds AdsWizz ad cue points in a live stream's ICY metadata: a block with adw_ad='true' marks an
 * ad break, durationMilliseconds gives its length and adswizzContext the context that the
 * companion banner is requested with. Each cue is handed on with its duration in whole seconds.
 */
class IcyAdWizzListener(private val listener: OnAdWizzFoundListener) : IcyReader.OnMetadataListener {

    interface OnAdWizzFoundListener {
        fun onAdWizzFound(duration: Int, context: String)
    }

    override fun onMetadata(metadata: IcyMetadata) {
        val data = metadata.data
        if (!"true".equals(data["adw_ad"], ignoreCase = true)) return
        // A missing or unparsable duration counts as 0, so the cue is still handed on, with a
        // length of 0 seconds.
        val durationMs = data["durationMilliseconds"]?.trim()?.toLongOrNull() ?: 0L
        // Rounds to the nearest second: 29500 ms gives 30 and 29499 gives 29. A missing context is
        // handed on as empty, never null.
        listener.onAdWizzFound(((durationMs + 500) / 1000).toInt(), data["adswizzContext"].orEmpty())
    }
}
