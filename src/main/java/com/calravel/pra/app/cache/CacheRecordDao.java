/*
 * Room access to the cache table: lookup by key, and inserts that overwrite.
 */
package com.calravel.pra.app.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CacheRecordDao {

    /**
     * Returns an empty list for an absent key and at most one record otherwise. The column name
     * sits in backticks because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM cache_record WHERE `key` = :key")
    List<CacheRecord> findByKey(String key);

    /** Replaces the record kept under the same key. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheRecord record);
}
