/*
 * Looks up resources by name through Res. A known string name resolves to its text and to the same
 * id as the generated R field. An unknown name, or a known name asked for as the wrong type, gives
 * an empty result, and an unknown drawable name gives id 0.
 */
package com.calravel.commons.extension.android.content.res

import com.calravel.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResTest {

    @Test
    fun looksUpResourcesByName() {
        val res = Res.get(RuntimeEnvironment.getApplication())
        assertEquals("Calravel Public Radio", res.getString("app_name").get())
        assertEquals(R.string.app_name, res.getIdentifier("app_name", Res.DEF_TYPE_STRING).asInt)
        assertFalse(res.getString("no_such_name").isPresent)
        assertFalse(res.getInt("app_name").isPresent)
        assertFalse(res.getBoolean("no_such_name").isPresent)
        assertEquals(0, Res.getDrawableId(RuntimeEnvironment.getApplication(), "no_such_name"))
    }
}
