/*
 * Checks that IcyAdWizzListener passes only ICY metadata that marks an ad to its listener, with
 * the duration in whole seconds and the context string.
 */
package com.calravel.pma.feature.player

import com.calravel.player.stream.icy.IcyMetadata
import org.junit.Assert.assertEquals
import org.junit.Test

class IcyAdWizzListenerTest {

    @Test
    fun onlyAdCuesReachTheListenerWithSecondsAndContext() {
        val found = mutableListOf<Pair<Int, String>>()
        val listener = IcyAdWizzListener(object : IcyAdWizzListener.OnAdWizzFoundListener {
            override fun onAdWizzFound(duration: Int, context: String) {
                found += duration to context
            }
        })
        // adw_ad "false" is not an ad, so this report never reaches the listener.
        listener.onMetadata(IcyMetadata(mapOf("StreamTitle" to "Artist - Song", "adw_ad" to "false")))
        // 29600 ms is reported as 30 s, rounded rather than cut to 29.
        listener.onMetadata(IcyMetadata(mapOf("adw_ad" to "true", "durationMilliseconds" to "29600", "adswizzContext" to "c2lk")))
        // "TRUE" counts too, so the flag ignores case. With no duration or context the listener
        // gets 0 and "".
        listener.onMetadata(IcyMetadata(mapOf("adw_ad" to "TRUE")))
        assertEquals(listOf(30 to "c2lk", 0 to ""), found)
    }
}
