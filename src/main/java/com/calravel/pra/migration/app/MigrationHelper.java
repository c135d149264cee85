package com.calravel.pra.migration.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.App;

/**
 * Runs, once per app update, the steps that bring data kept by an older version up to date. No
 * step is known for the versions this app follows, so an update only records the version that
 * the data now belongs to.
 */
public class MigrationHelper {

    private static final String PREFS = "migration";
    private static final String KEY_VERSION = "migratedVersion";

    public static void check(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String current = App.getApplicationVersion();
        if (!current.equals(prefs.getString(KEY_VERSION, null))) {
            prefs.edit().putString(KEY_VERSION, current).apply();
        }
    }
}
