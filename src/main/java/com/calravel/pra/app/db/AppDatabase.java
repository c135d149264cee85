/*
 * Defines the Room database's file name and schema version, and a 37 to 38 migration that reads an
 * SQL script from the app's assets and executes it line by line.
 */
package com.calravel.pra.app.db;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.common.android.Assets;

import java.io.IOException;
import java.util.regex.Pattern;

public abstract class AppDatabase extends RoomDatabase {
    /* internal */ static final Pattern STMT_SEPARATOR = Pattern.compile("\\r?\\n");

    public static final String NAME = "radio.db";
    public static final int VERSION = 38;

    private static final Migration MIGRATION_37_38 = new Migration(37, 38) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                String text = Assets.read(App.ctx(), "app/db/migrate_37_38.sql");

                Stream.of(STMT_SEPARATOR.split(text))
                        .forEach(database::execSQL);
            }catch(IOException e) {
                // migrate cannot throw the checked IOException, so the failure is rethrown
                // unchecked and the migration does not run.
                throw LangUtils.error("Can't read migration sql script", e);
            }
        }
    };
}
