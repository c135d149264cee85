/*
 * Holds one FirebaseAnalytics instance and turns each app event into a logEvent call with a fixed
 * event name and a Bundle of parameters. The parameter classes build their own Bundles, while the
 * simpler events fill theirs here.
 */
package com.calravel.pra.metrics.google;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events, with their names and parameters as Firebase Analytics gets them.
 */
public class Analytics {

    private final FirebaseAnalytics firebase;

    public Analytics(FirebaseAnalytics firebase) {
        this.firebase = firebase;
    }

    public void notificationAccepted() {
        // An empty Bundle means the event carries no parameters.
        firebase.logEvent("notification_accepted", new Bundle());
    }

    public void notificationDeclined() {
        firebase.logEvent("notification_declined", new Bundle());
    }

    /**
     * screen_view with screen_class and screen_name is the event name and parameter pair that
     * Firebase Analytics reads as a screen view.
     */
    public void screenView(String className, String screenName) {
        Bundle b = new Bundle();
        b.putString("screen_class", className);
        b.putString("screen_name", screenName);
        firebase.logEvent("screen_view", b);
    }

    public void openSectionItem(OpenSectionItemParams params) {
        // The parameters' own Bundle object is sent as it is, not copied.
        firebase.logEvent("open_section_item", params.toBundle());
    }

    public void openOnDemandItem(OpenOnDemandItemParams params) {
        firebase.logEvent("open_on_demand_item", params.toBundle());
    }

    /**
     * The three underwriting events share one parameter type and differ only in event name.
     */
    public void underwritingImpression(UnderwritingOpParams params) {
        firebase.logEvent("underwriting_impression", params.toBundle());
    }

    public void underwritingSkip(UnderwritingOpParams params) {
        firebase.logEvent("underwriting_skip", params.toBundle());
    }

    public void underwritingClick(UnderwritingOpParams params) {
        firebase.logEvent("underwriting_click", params.toBundle());
    }

    public void notificationTopicStatus(String topicName, String displayName, boolean enabled) {
        Bundle b = new Bundle();
        b.putString("topic_name", topicName);
        b.putString("topic_display_name", displayName);
        // The state is sent as the text enabled or disabled, not as a boolean.
        b.putString("status", enabled ? "enabled" : "disabled");
        firebase.logEvent("notification_topic_status", b);
    }
}
