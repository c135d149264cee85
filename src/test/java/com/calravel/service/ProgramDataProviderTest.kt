package com.calravel.service

import com.calravel.rbm.RbmApi
import com.calravel.rbm.data.Station
import com.calravel.stubs.StubServer
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProgramDataProviderTest {

    @Test
    fun currentProgramComesFromTheStationsDayOfItsRbmSchedule() = StubServer().start().use { server ->
        RbmApi.config.baseUrl = server.baseUrl
        val station = Station().apply { id = 7; timeZone = "America/Chicago"; scheduleLiveSource = Station.SCHEDULE_SOURCE_RBM }
        val slot = ZonedDateTime.now(ZoneId.of("America/Chicago")).hour / 6
        val expected = listOf("Overnight Jazz", "Morning Edition", "Afternoon Classics", "All Things Considered")[slot]
        assertEquals(expected, ProgramDataProvider.getCurrentProgram(station)?.title)
        assertEquals(expected, ProgramDataProvider.getCurrentProgramOrLoadInBg(station)?.title)

        val pbs = Station().apply { id = 5; scheduleLiveSource = Station.SCHEDULE_SOURCE_PBS }
        assertNull(ProgramDataProvider.getCurrentProgram(pbs))
    }
}
