/*
 * Holds metadata for a song and the program it aired in, with every field starting as an empty
 * string. Equality ignores case and compares only artist, track, program name and program period.
 * The hash lowercases those same four fields so that it agrees with equals. Setting the
 * artist-track string splits it into artist and track.
 */
package com.calravel.pma.feature.nowplaying.data

import com.annimon.stream.Objects
import com.google.common.base.MoreObjects

class SongInfo {
  var playDate = ""
  var startTime = ""
  var endTime = ""
  var artistName = ""
  var trackName = ""
  var trackNumber = ""
  var composerName = ""
  var collectionName = ""
  var conductor = ""
  var ensembles = ""
  var itunesUrl = ""
  var amazonUrl = ""
  var arkivUrl = ""
  var copyright = ""
  var programName = ""
  var programPeriod = ""
  var thumbnailUrl = ""
  var icecastArtistTrack: String = ""
    set(str) {
      field = str
      // Splits only at the first hyphen, so "A - B - C" gives artist "A" and track "B - C". Split
      // always yields at least one element, so values[0] exists.
      val values = str.split('-', limit = 2).map { it.trim() }
      artistName = values[0]
      // Without a hyphen the whole string becomes the artist, and trackName keeps its previous
      // value.
      if (values.size > 1) {
        trackName = values[1]
      }
    }

  companion object {
    /**
     * Exposed to Java callers as a static field.
     */
    @JvmField
    val DUMMY = SongInfo()
  }

  /**
   * Times, URLs and the other fields do not affect equality.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is SongInfo) return false
    return equalsSongPart(other) && equalsProgramPart(other)
  }

  fun equalsSongPart(songInfo: SongInfo): Boolean {
    return this.trackName.equals(songInfo.trackName, ignoreCase = true) &&
        this.artistName.equals(songInfo.artistName, ignoreCase = true)
  }

  fun equalsProgramPart(songInfo: SongInfo): Boolean {
    return this.programName.equals(songInfo.programName, ignoreCase = true) &&
        this.programPeriod.equals(songInfo.programPeriod, ignoreCase = true)
  }

  override fun hashCode(): Int {
    // Hashes the fields in lower case, as equals ignores case.
    return Objects.hash(artistName.lowercase(), trackName.lowercase(), programName.lowercase(), programPeriod.lowercase())
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .omitNullValues()
      .add("playDate", playDate)
      .add("startTime", startTime)
      .add("endTime", endTime)
      .add("artistName", artistName)
      .add("trackName", trackName)
      .add("trackNumber", trackNumber)
      .add("composerName", composerName)
      .add("collectionName", collectionName)
      .add("conductor", conductor)
      .add("ensembles", ensembles)
      .add("itunesUrl", itunesUrl)
      .add("amazonUrl", amazonUrl)
      .add("arkivUrl", arkivUrl)
      .add("copyright", copyright)
      .add("programName", programName)
      .add("programPeriod", programPeriod)
      .add("thumbnailUrl", thumbnailUrl)
      .toString()
  }
}
