package com.calravel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.calravel.R;

/**
 * Asks the store for the app's latest version and, when it is newer than the installed one,
 * offers to open the app's store page.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    private final String packageName;
    private final Activity activity;

    public UpdateChecker(String packageName, Activity activity) {
        this.packageName = packageName;
        this.activity = activity;
    }

    public void checkVersion() {
        final String installed = installedVersion();
        final String latest = latestStoreVersion(installed);
        // No dialog unless latest is strictly newer and both versions are known.
        if (isNewer(latest, installed)) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.update_available, latest))
                    .setPositiveButton(R.string.update_now, (d, w) -> openStorePage())
                    .setNegativeButton(R.string.rate_app_select_not_now, null)
                    .show();
        }
    }

    /**
     * Stand-in for the store's answer: no store is queried here, so the latest version is the
     * installed one and no update is offered.
     */
    private String latestStoreVersion(String installed) {
        return installed;
    }

    private String installedVersion() {
        try {
            // versionName can be null, which isNewer treats as an unknown version.
            return activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives null, so no update is offered.
            return null;
        }
    }

    /** Compares dotted versions part by part as numbers ("4.10" is newer than "4.9"). */
    static boolean isNewer(String latest, String installed) {
        // If either version is unknown, the answer is never newer.
        if (latest == null || installed == null) return false;
        final String[] a = latest.split("\\.");
        final String[] b = installed.split("\\.");
        // Missing trailing parts count as 0, so "4.1" and "4.1.0" are equal, not newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? number(a[i]) : 0;
            final int y = i < b.length ? number(b[i]) : 0;
            // The first part that differs decides: "4.10" against "4.9" compares 10 with 9.
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        try {
            // Only the leading digits count: "3-beta" reads as 3. A part that starts with a
            // non-digit, or digits too long for an int, reads as 0.
            return Integer.parseInt(part.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void openStorePage() {
        try {
            // With no app to take the market: link, the failure is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No store app", e);
        }
    }
}
