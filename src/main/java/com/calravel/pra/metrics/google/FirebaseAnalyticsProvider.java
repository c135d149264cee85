package com.calravel.pra.metrics.google;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calravel.commons.android.app.Ctx;

/**
 * Makes the Analytics that sends the app's events to Firebase Analytics.
 */
public class FirebaseAnalyticsProvider {

    /**
     * Each call makes a new Analytics around Firebase's single instance for the app context.
     */
    public Analytics get() {
        return new Analytics(FirebaseAnalytics.getInstance(Ctx.get()));
    }
}
