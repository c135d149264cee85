/*
 * Checks launch args. A value stored in an intent by pmaIntent, or in a bundle turned into an
 * intent by toPmaIntent, is read back by the activity that the intent starts, and a fragment keeps
 * the value set on it.
 */
package com.calravel.pma

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PmaTest {

    @Test
    fun activityReadsTheLaunchArgsOfItsIntent() {
        val intent = pmaIntent(Activity::class, Point(3, 4))
        assertEquals("com.calravel.pra.kera", intent.component!!.packageName)
        Robolectric.buildActivity(Activity::class.java, intent).use {
            assertEquals(Point(3, 4), it.get().getLaunchArgs<Point>())
            assertEquals(Point(3, 4), it.get().requireLaunchArgs<Point>())
        }
        val fromBundle = bundleOfLaunchArgs(Point(5, 6)).toPmaIntent(Activity::class)
        Robolectric.buildActivity(Activity::class.java, fromBundle).use {
            assertEquals(Point(5, 6), it.get().getLaunchArgs<Point>())
        }
        // An intent without launch args gives null from getLaunchArgs and an IllegalStateException
        // from requireLaunchArgs.
        Robolectric.buildActivity(Activity::class.java, Intent()).use {
            assertNull(it.get().getLaunchArgs<Point>())
            assertEquals(IllegalStateException::class.java, runCatching { it.get().requireLaunchArgs<Point>() }.exceptionOrNull()!!.javaClass)
        }
    }

    @Test
    fun fragmentKeepsItsLaunchArgs() {
        val fragment = Fragment()
        fragment.setLaunchArgs(Point(1, 2))
        assertEquals(Point(1, 2), fragment.getLaunchArgs())
        // A bundle without the launch args entry reads back as null too.
        assertNull(Fragment().apply { arguments = Bundle() }.getLaunchArgs())
    }
}
