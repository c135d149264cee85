package com.calravel.model;

import androidx.annotation.Nullable;

import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.StationLayout;

/**
 * Static helpers over station layouts.
 */
public class StationLayouts {

    /** The layout's name in analytics: its header title, or else its layout type. */
    @Nullable
    public static String getNameForAnalytic(StationLayout layout) {
        String title = layout.getHeaderTitle();
        // An empty or missing title falls back to the layout type, which may be null too.
        return LangUtils.isNotEmpty(title) ? title : layout.getLayoutType();
    }
}
