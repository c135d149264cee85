/*
 * Fills a Bundle with an underwriting event's parameters, either one value per argument or derived
 * from a visual ad's extra. Analytics sends the Bundle under the impression, skip or click event
 * name. All nine keys are put even when their values are null.
 */
package com.calravel.pra.metrics.google;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;
import com.calravel.rbm.data.extra.ExtrasService;

/**
 * Parameters of an underwriting (sponsor ad) event: impression, skip or click.
 */
public class UnderwritingOpParams {

    private final Bundle bundle = new Bundle();

    public UnderwritingOpParams(@Nullable String stationId, @Nullable String stationName,
                                @Nullable String assetSlugName, @Nullable String assetName,
                                @Nullable String adPosition, @Nullable String size, @Nullable String placement,
                                @Nullable String adLayout, @Nullable String adIndex) {
        bundle.putString("station_id", stationId);
        bundle.putString("station_name", stationName);
        bundle.putString("asset_slug_name", assetSlugName);
        bundle.putString("asset_name", assetName);
        bundle.putString("ad_position", adPosition);
        bundle.putString("size", size);
        bundle.putString("placement", placement);
        bundle.putString("ad_layout", adLayout);
        bundle.putString("ad_index", adIndex);
    }

    /** A visual ad shown in a list: its campaign, size and style, where it was and at which position. */
    public UnderwritingOpParams(@Nullable ExtrasService.VisualAdsExtra extra, @Nullable String from, String position) {
        // Maps the extra onto the general form. Station fields and the asset slug stay null. The
        // campaign name goes to asset_name, position to ad_position, from to placement and the
        // ad's style to ad_layout, and there is no ad_index.
        this(null, null, null, campaign(extra), position, size(extra), from,
                extra == null ? null : extra.visualAd.getStyle(), null);
    }

    @Nullable
    private static String campaign(@Nullable ExtrasService.VisualAdsExtra extra) {
        // Null when there is no extra or the ad has no underwriting.
        Underwriting u = extra == null ? null : extra.visualAd.getUnderwriting();
        return u == null ? null : u.getCampaignName();
    }

    @Nullable
    private static String size(@Nullable ExtrasService.VisualAdsExtra extra) {
        if (extra == null) return null;
        VisualAd ad = extra.visualAd;
        // For example, a 300 by 250 ad gives 300x250.
        return ad.getWidth() + "x" + ad.getHeight();
    }

    Bundle toBundle() {
        return bundle;
    }
}
