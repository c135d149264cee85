package com.calravel.player.util.playlist

import java.net.MalformedURLException

import kotlin.jvm.JvmStatic

class Tracklist(val tracks: List<TrackInfo>) {
    override fun toString(): String {
        return "Tracklist{ tracks=$tracks}"
    }

    companion object {
        @Throws(MalformedURLException::class)
        fun tracklistOrOrigin(tracks: List<TrackInfo>?, url: String?): Tracklist {
           // A non-empty track list wins over the url; an empty list falls through to the url, and
           // having neither throws IllegalArgumentException.
           return when {
               tracks != null && tracks.isNotEmpty() -> Tracklist(tracks)
               !url.isNullOrEmpty() -> Tracklist(createUnknownTrack(url))
               else -> throw IllegalArgumentException("at least one: track or url should be non null")
            }
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun createUnknownTrack(directUrl: String?): List<TrackInfo> = listOf(TrackInfo.create(directUrl!!))
    }
}
