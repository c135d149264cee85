/*
 * Sends app analytics events through one Analytics instance, which FirebaseAnalyticsProvider
 * supplies when the object is built and analytics() hands to callers that send events directly.
 * The constructor also installs the default screen-name dispatcher for the application. Screen
 * views are dropped while GoogleServices.isAvailable() is false. Segment openings become either
 * section-item or on-demand-item events. The notification check compares the system setting with
 * the last value kept in a private preferences group, so it reports only changes.
 */
package com.calravel.pra.metrics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.google.common.base.Objects;
import com.calravel.App;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.MetricsModel;
import com.calravel.pra.metrics.google.Analytics;
import com.calravel.pra.metrics.google.FirebaseAnalyticsProvider;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;

public class Metrics implements MetricsModel {

    static final String TAG = "Metrics";

    private final Analytics mAnalytic;
    private final Application mApp;

    public Metrics(Application app) {
        mApp = app;
        mAnalytic = new FirebaseAnalyticsProvider().get();
        MetricsHelper.setupDefaultMetricScreenNameDispatcher(app);
    }


    /**
     * Casts whatever App.ctx().metrics() returns, so it throws ClassCastException unless the
     * application's metrics model is this class.
     */
    public static Metrics getInstance() {
        return (Metrics) App.ctx().metrics();
    }

    /**
     * Reports a change of the system notification permission state since the last check.
     */
    @Override
    public void notificationAvailabilityCheck() {
        Prefs prefs = new Prefs();
        Boolean areNotificationsEnabled = NotificationManagerCompat
                .from(App.ctx()).areNotificationsEnabled();
        // The stored value starts as null, so the first check always differs and reports the
        // current state. After that an event goes out only when the setting flips: stored true and
        // now false sends notificationDeclined once, then stores false.
        if (!Objects.equal(areNotificationsEnabled, prefs.areNotificationsEnabled.get())) {
            if (areNotificationsEnabled) {
                analytics().notificationAccepted();
            } else {
                analytics().notificationDeclined();
            }
            prefs.areNotificationsEnabled.set(areNotificationsEnabled);
        }
    }


    @Override
    public void setScreenName(Context ctx, String screenName) {
        if (!GoogleServices.isAvailable()) {
            return;
        }

        Activity act = Ctx.activity(ctx);
        if (act != null) {
            mAnalytic.screenView(act.getLocalClassName(), screenName);
        }
    }

    @Override
    public void openSegment(Segment segment, String eventGroup) {
        boolean isPodcast = segment.isNewsFeed();
        String contentTitle = segment.getTitle();
        // Audio wins when a segment has both; a segment with neither gets a null item type.
        String itemType = segment.hasAudio() ? "audio" : (segment.hasVideo() ? "video" : null);
        Program program = segment.getProgram();
        String programTitle = (program == null) ? null : program.getTitle();
        // Station id and name come from the segment's extras when they carry a non-empty station
        // name, otherwise from the station the audio service is currently playing.
        boolean hasStationName = LangUtils.isNotEmpty(segment.extras().stationName);
        Station streamPlaying = App.getAudioService().getStation();
        String stationId = String.valueOf(hasStationName ? segment.extras().stationId : streamPlaying.getId());
        String stationName = hasStationName ? segment.extras().stationName : streamPlaying.getName();
        // News-feed segments are reported as section items tagged with the caller's event group;
        // all others as on-demand items tagged with their program title, which is null without a
        // program.
        if (isPodcast) {
            OpenSectionItemParams params = new OpenSectionItemParams(stationId, stationName, eventGroup, contentTitle, null, itemType);
            mAnalytic.openSectionItem(params);
        } else {
            OpenOnDemandItemParams params = new OpenOnDemandItemParams(stationId, stationName, programTitle, contentTitle, null, itemType);
            mAnalytic.openOnDemandItem(params);
        }
    }

    @Override
    public Analytics analytics() {
        return mAnalytic;
    }

    private static class Prefs extends SimplePreferences {

        SimplePreferences.Pref<Boolean> areNotificationsEnabled =
                pref("areNotificationsEnabled", Boolean.class, null);

        Prefs() {
            super("metrics.google.analytics");
        }
    }
}
