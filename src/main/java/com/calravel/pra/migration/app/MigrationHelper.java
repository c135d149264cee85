package com.calravel.pra.migration.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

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
        final String current = version(activity);
        // Writes only when the version name differs from the stored one. An unknown version, or
        // the same one, writes nothing.
        if (current != null && !current.equals(prefs.getString(KEY_VERSION, null))) {
            // apply writes to disk in the background; this process sees the new value at once.
            prefs.edit().putString(KEY_VERSION, current).apply();
        }
    }

    private static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
