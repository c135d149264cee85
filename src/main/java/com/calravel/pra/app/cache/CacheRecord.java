/*
 * Room entity of one cache row, whose key column is the primary key, so each key maps to at most
 * one row.
 */
package com.calravel.pra.app.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A value kept under a key in the cache database.
 */
@Entity(tableName = "cache_record")
public class CacheRecord {

    @PrimaryKey
    @NonNull
    public String key = "";

    @Nullable
    public String value;

    public static CacheRecord create(@NonNull String key, @Nullable String value) {
        CacheRecord record = new CacheRecord();
        record.key = key;
        // A null value is stored as a null column.
        record.value = value;
        return record;
    }
}
