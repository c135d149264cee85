/*
 * Collects the parameters into one Bundle at construction. Analytics fetches that Bundle through
 * package-private toBundle and logs it unchanged.
 */
package com.calravel.pra.metrics.google;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Parameters of the event of opening an item of a news section.
 */
public class OpenSectionItemParams {

    private final Bundle bundle = new Bundle();

    public OpenSectionItemParams(String stationId, String stationName, String eventGroup,
                                 String contentTitle, @Nullable String contentId, @Nullable String itemType) {
        bundle.putString("station_id", stationId);
        bundle.putString("station_name", stationName);
        // event_group stands where the on-demand event has program_title.
        bundle.putString("event_group", eventGroup);
        bundle.putString("content_title", contentTitle);
        bundle.putString("content_id", contentId);
        bundle.putString("item_type", itemType);
    }

    Bundle toBundle() {
        return bundle;
    }
}
