/*
 * Holds an ordered list of TrackInfo entries and builds one from given tracks, from a single
 * direct url, or from a playlist url loaded lazily as an Rx Single; the url path makes a one-track
 * list whose entry comes from TrackInfo.create.
 */
package com.calravel.player.util.playlist

import com.calravel.commons.rx.singleFromCallable
import io.reactivex.rxjava3.core.Single
import java.net.MalformedURLException
import java.net.URL

import kotlin.jvm.JvmStatic

class Tracklist(val tracks: List<TrackInfo>) {
    override fun toString(): String {
        return "Tracklist{ tracks=$tracks}"
    }

    companion object {
        @Throws(MalformedURLException::class)
        fun tracklistOrOrigin(tracks: List<TrackInfo>?, url: String?): Tracklist {
           // A non-empty track list wins over the url; an empty list with a non-empty url gives
           // one unknown track; otherwise IllegalArgumentException is thrown.
           return when {
               tracks != null && tracks.isNotEmpty() -> Tracklist(tracks)
               !url.isNullOrEmpty() -> Tracklist(createUnknownTrack(url))
               else -> throw IllegalArgumentException("at least one: track or url should be non null")
            }
        }

        /** The tracks that the url names: those of its playlist, or the url itself. */
        fun fromUrl(url: URL): Single<Tracklist> = singleFromCallable { Playlists.getTracksFromPlaylist(url.toString()) }

        /**
         * directUrl must be non-null, or the !! throws NullPointerException.
         */
        @JvmStatic
        @Throws(MalformedURLException::class)
        fun createUnknownTrack(directUrl: String?): List<TrackInfo> = listOf(TrackInfo.create(directUrl!!))
    }
}
