package com.calravel.messaging;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravel.R;
import com.calravel.commons.extension.android.content.res.Res;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Push notifications through Firebase Cloud Messaging, switched on by R.bool.cloudMessagingEnabled.
 */
@Singleton
public class CloudMessaging {

    @Inject
    public CloudMessaging() {
    }

    public boolean isFeatureEnabled() {
        return Res.bool(R.bool.cloudMessagingEnabled);
    }

    /** Subscribes the app to a topic's messages, or unsubscribes it. */
    public void subscribe(String topic, boolean subscribe) {
        // Both calls return at once and the result of the subscription change is not awaited.
        if (subscribe) FirebaseMessaging.getInstance().subscribeToTopic(topic);
        else FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /** Registers the app for messages when the feature is on. */
    public void init() {
        // Auto-init follows the resource flag on every call. While it is off, Firebase does not
        // create a registration token on its own.
        FirebaseMessaging.getInstance().setAutoInitEnabled(isFeatureEnabled());
    }
}
