package com.calravel.messaging;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calravel.commons.android.app.Ctx;

/**
 * Google's services as the app uses them: whether Play services are there, and crash reports.
 */
public class GoogleServices {

    /**
     * Logged here as well, so the failure also shows in logcat next to the crash report.
     */
    private static final String TAG = "GoogleServices";

    /**
     * Any result other than SUCCESS counts as unavailable, including Play services that are
     * installed but need an update.
     */
    public static boolean isAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Ctx.get())
                == ConnectionResult.SUCCESS;
    }

    /** Reports a failure that the app survived. */
    public static void reportCrash(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
