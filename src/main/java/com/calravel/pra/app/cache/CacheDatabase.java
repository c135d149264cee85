package com.calravel.pra.app.cache;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Key-value cache of what the app fetched (now-playing feeds, artwork addresses).
 */
@Database(entities = {CacheRecord.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    // File name of the database; a different name opens an empty cache.
    public static final String NAME = "cache.db";

    public abstract CacheRecordDao keyValueDao();
}
