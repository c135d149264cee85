package com.calravel.model;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The Android screen size classes, as the station API names them ("small" … "xlarge").
 */
public enum ScreenSize {
    SMALL, MEDIUM, LARGE, XLARGE;

    /** The device's own size class; normal screens are MEDIUM. */
    public static ScreenSize getSystemValue(Context context) {
        // The mask keeps only the size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SMALL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return XLARGE;
            // NORMAL and UNDEFINED both end up here.
            default:
                return MEDIUM;
        }
    }

    public static ScreenSize parse(String value) {
        // Case and outer spaces don't matter. An unknown name throws IllegalArgumentException, and
        // null throws NullPointerException.
        return valueOf(value.trim().toUpperCase(Locale.US));
    }
}
