/*
 * Puts the event's parameters into a Bundle once, in the constructor. Analytics takes that same
 * Bundle through package-private toBundle and passes it to logEvent.
 */
package com.calravel.pra.metrics.google;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Parameters of the event of opening an on-demand item.
 */
public class OpenOnDemandItemParams {

    private final Bundle bundle = new Bundle();

    public OpenOnDemandItemParams(String stationId, String stationName, String programTitle,
                                  String contentTitle, @Nullable String contentId, @Nullable String itemType) {
        bundle.putString("station_id", stationId);
        bundle.putString("station_name", stationName);
        bundle.putString("program_title", programTitle);
        bundle.putString("content_title", contentTitle);
        // A null content id or item type is still put, as a null value under its key.
        bundle.putString("content_id", contentId);
        bundle.putString("item_type", itemType);
    }

    Bundle toBundle() {
        return bundle;
    }
}
