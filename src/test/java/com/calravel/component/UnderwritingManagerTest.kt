/*
 * Checks UnderwritingManager's static preroll decisions under Robolectric with the real app:
 * whether a station's underwriting should replay, and which preroll comes next. Each test uses its
 * own station id.
 */
package com.calravel.component

import com.calravel.App
import com.calravel.rbm.data.Station
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnderwritingManagerTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun prerollsAreSpacedByTheStationsReplayDelay() {
        val spaced = Station().apply { id = 1; replayUnderwritingDelay = 10 }
        val unspaced = Station().apply { id = 2 }
        // Traced: null gives false. The station with a replay delay of 10 gets true once, then
        // false on the immediate second call. The station without a delay gets true every time.
        assertFalse(UnderwritingManager.isNeedToReplayUnderwriting(null))
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(spaced))
        assertFalse(UnderwritingManager.isNeedToReplayUnderwriting(spaced))
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(unspaced))
        assertTrue(UnderwritingManager.isNeedToReplayUnderwriting(unspaced))
    }

    @Test
    fun aStationWithoutPrerollsGetsItsLastAdsWizzUnderwriting() {
        val station = Station().apply { id = 3; name = "Calravel" }
        assertNull(UnderwritingManager.getNextPrerollUnderwriting(station))
        // Before any underwriting is set, the station has no next preroll. Once one is set on the
        // app's manager, the same instance comes back.
        val adwizz = UnderwritingManager.createAdWizzUnderwriting(30, "ctx", station, app.resources, "uid")
        app.getUnderwritingManager().setAdwizzUnderwriting(station, adwizz)
        assertSame(adwizz, UnderwritingManager.getNextPrerollUnderwriting(station))
        assertNull(UnderwritingManager.getNextPrerollUnderwriting(null))
    }
}
