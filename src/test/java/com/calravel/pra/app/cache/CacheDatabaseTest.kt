/*
 * Checks that the Room cache keeps only the last value stored under a key, and that a stored null
 * counts as a record and not as a missing key.
 */
package com.calravel.pra.app.cache

import androidx.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheDatabaseTest {

    @Test
    fun aKeyHoldsItsLastValueIncludingARecordedMiss() {
        // An in-memory database with main-thread queries lets the DAO be called directly from the
        // test.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CacheDatabase::class.java)
            .allowMainThreadQueries().build()
        val dao = db.keyValueDao()
        assertTrue(dao.findByKey("a").isEmpty())
        dao.insert(CacheRecord.create("a", "first"))
        // The second insert with key "a" replaces the first, as the lookup on the next lines
        // shows.
        dao.insert(CacheRecord.create("a", "second"))
        // A null value is stored as a record (a recorded miss), unlike key "c", which would have
        // no record.
        dao.insert(CacheRecord.create("b", null))
        assertEquals(listOf("second"), dao.findByKey("a").map { it.value })
        assertEquals(1, dao.findByKey("b").size)
        assertNull(dao.findByKey("b")[0].value)
        db.close()
    }
}
