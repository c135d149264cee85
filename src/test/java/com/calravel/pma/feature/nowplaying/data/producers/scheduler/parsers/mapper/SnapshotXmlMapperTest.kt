/*
 * Tests the MetadataMap mapping text, and SnapshotXmlMapper reading one song from an XML snapshot
 * through that mapping.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xml.sax.InputSource

class SnapshotXmlMapperTest {

    private fun xml(text: String) =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement

    @Test
    fun stationMappingReadsEachFieldAtItsPath() {
        // Entries may be split by commas, semicolons or newlines, with spaces around "=" allowed.
        val map = MetadataMap("artistName=now.song.artist, trackName=now.song.title;\nprogramName = now.program")
        // Every path starts with "now", so that is the root; removeRootPath strips it and leaves
        // paths relative to that element, in entry order.
        assertEquals("now", map.findRootPath())
        assertEquals(listOf("song.artist", "song.title", "program"), map.removeRootPath("now").paths.toList())

        // title is read from the song element's attribute, and artist from child text with its
        // spaces trimmed, so " P " gives "P".
        val song = SnapshotXmlMapper(map).parse(xml("<r><now><program>Jazz</program><song title='Q'><artist> P </artist></song></now></r>")).toList().single()
        assertEquals(listOf("P", "Q", "Jazz"), listOf(song.artistName, song.trackName, song.programName))
        // "-" stands for no value, and a response with no value holds no song
        assertTrue(SnapshotXmlMapper(map).parse(xml("<r><now><song><artist>-</artist></song></now></r>")).toList().isEmpty())

        // An entry with no "=" and no path makes the map fail.
        assertTrue(runCatching { MetadataMap("artistName") }.isFailure)
        // A field the mapper has no song property for fails when the mapper is built, before any
        // parse.
        assertTrue(runCatching { SnapshotXmlMapper(MetadataMap("label=now.label")) }.isFailure)
    }
}
