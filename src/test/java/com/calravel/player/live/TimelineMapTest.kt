/*
 * Checks TimelineMap, which sums the times of its packets and scales that sum to its whole buffer
 * size as an estimate.
 */
package com.calravel.player.live

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineMapTest {

    @Test
    fun estimatesTheBufferTimeAsPacketsComeAndTheOldestGo() {
        val map = TimelineMap(4000, 1000)
        map.addLast(1000, 100)
        map.addLast(1000, 300)
        assertEquals(400L, map.time)
        // Traced: 400 ms over 2000 bytes, scaled to the 4000-byte buffer, gives 4000 × 400 / 2000
        // = 800 ms.
        assertEquals(800L, map.bufferTimeEstimate)

        map.addLast(1000, 200)
        map.addLast(1000, 200)
        map.addLast(1000, 200)
        // Over the buffer size: the oldest packet (100 ms) goes before the next one comes in.
        map.addLast(1000, 500)
        assertEquals(5, map.size())
        assertEquals(300, map.get(0).time)
        assertEquals(1400L, map.time)
        // Five packets, holding 5000 bytes and 1400 ms, give 4000 × 1400 / 5000 = 1120 ms.
        assertEquals(1120L, map.bufferTimeEstimate)

        map.reset()
        assertEquals(1, map.size())
        assertEquals(0L, map.bufferTimeEstimate)
    }

    @Test
    fun recalculatesUnknownTimesFromTheBitrateOnce() {
        val map = TimelineMap(64000)
        map.addLast(2000, TimelineMap.Packet.TIME_UNKNOWN)
        map.addLast(1000, 250)
        // 2000 bytes are 16000 bits, which take 1000 ms at 16000 bits per second, so the total is
        // 1000 + 250 = 1250 ms.
        assertEquals(1250L, map.recalculateTime(16000))
        assertEquals(1000, map.get(0).time)
    }

    @Test
    fun aBitrateAboveTheBufferSizeStillGivesAWorkingMap() {
        val map = TimelineMap(8000, 16000)
        map.addLast(4000, 2000)
        map.addLast(4000, 2000)
        assertEquals(4000L, map.time)
        assertEquals(4000L, map.bufferTimeEstimate)
    }
}
