/*
 * Declares the analytics calls: a notification availability check, screen names, segment opens
 * with their event group, and access to Analytics.
 */
package com.calravel.model;

import android.content.Context;

import com.calravel.pra.metrics.google.Analytics;
import com.calravel.rbm.data.Segment;

/**
 * What the app reports for analytics.
 */
public interface MetricsModel {

    void notificationAvailabilityCheck();

    void setScreenName(Context ctx, String screenName);

    void openSegment(Segment segment, String eventGroup);

    Analytics analytics();
}
