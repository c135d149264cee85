package com.calravel.utils;

import android.content.res.Resources;

import com.calravel.commons.android.util.Ui;

/** Pixel and dp conversions at the display's density. */
public final class UiUtils {
    private UiUtils() {
    }

    public static int dp2px(int dp) {
        return Ui.dp2px(null, dp);
    }

    public static int px2dp(int px) {
        // Rounded to the nearest dp at the system density: at density 3.0, 45 px gives 15 dp and
        // 10 px gives 3.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
