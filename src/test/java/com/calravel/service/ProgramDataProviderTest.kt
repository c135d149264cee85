/*
 * Tests ProgramDataProvider against the stub RBM schedule, and tests how MemoryStorage behaves
 * while another thread inserts into it. The first test expects the stub's day for station 7 to be
 * split into four six-hour programs, chosen by the current hour in Chicago. It also expects a
 * PBS-sourced station to get no program from this lookup. The second test checks that a stream
 * covers what the storage held when it began, and that an update keeps inserts made while it runs.
 */
package com.calravel.service

import com.annimon.stream.Stream
import com.calravel.rbm.RbmApi
import com.calravel.rbm.data.Station
import com.calravel.refactoring.persistence.mem.MemoryStorage
import com.calravel.stubs.StubServer
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProgramDataProviderTest {

    @Test
    fun currentProgramComesFromTheStationsDayOfItsRbmSchedule() = StubServer().start().use { server ->
        RbmApi.config.baseUrl = server.baseUrl
        val station = Station().apply { id = 7; timeZone = "America/Chicago"; scheduleLiveSource = Station.SCHEDULE_SOURCE_RBM }
        // The slot is the Chicago hour divided by 6. For example, 14:00 gives 2, which is
        // "Afternoon Classics".
        val slot = ZonedDateTime.now(ZoneId.of("America/Chicago")).hour / 6
        val expected = listOf("Overnight Jazz", "Morning Edition", "Afternoon Classics", "All Things Considered")[slot]
        assertEquals(expected, ProgramDataProvider.getCurrentProgram(station)?.title)
        assertEquals(expected, ProgramDataProvider.getCurrentProgramOrLoadInBg(station)?.title)

        val pbs = Station().apply { id = 5; scheduleLiveSource = Station.SCHEDULE_SOURCE_PBS }
        // A station whose schedule comes from PBS gets no program here.
        assertNull(ProgramDataProvider.getCurrentProgram(pbs))
    }

    @Test
    fun storageKeepsWhatAnotherThreadInsertsWhileItIsStreamedOrUpdated() {
        val storage = MemoryStorage<Int>().apply { insert(1) }
        // The inserting thread is awaited for at most 200 ms.
        fun insertMeanwhile(n: Int) = thread { storage.insert(n) }.also { it.join(200) }
        // a stream goes on over what the storage held when it began
        assertEquals(listOf(1), storage.stream().peek { insertMeanwhile(2) }.toList())
        // an update is one step: what another thread inserts meanwhile is kept after it
        var late: Thread? = null
        // The update returns what it read before the insert of 3. The insert made during the
        // update is still kept afterwards.
        storage.update { s -> s.toList().let { kept -> late = insertMeanwhile(3); Stream.of(kept) } }
        // Waiting for the late thread makes sure its insert has finished before the list is read.
        late!!.join()
        assertEquals(listOf(1, 2, 3), storage.getAsList())
    }
}
