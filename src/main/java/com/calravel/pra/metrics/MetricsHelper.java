package com.calravel.pra.metrics;

import android.app.Activity;
import android.app.Application;

import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;

/**
 * Static helpers of the analytics facade.
 */
class MetricsHelper {

    /** Reports each activity that comes to the front as a screen view named by its title. */
    static void setupDefaultMetricScreenNameDispatcher(Application app) {
        // Each call registers another callback, so calling it twice reports every screen twice.
        app.registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                CharSequence title = activity.getTitle();
                // A null or empty title falls back to the activity class's simple name, so no
                // screen goes unnamed.
                String name = title == null || title.length() == 0
                        ? activity.getClass().getSimpleName() : title.toString();
                Metrics.getInstance().setScreenName(activity, name);
            }
        });
    }
}
