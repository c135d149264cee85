package com.calravel.commons.android.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

/**
 * Small view helpers: HTML text, dp to pixels, the display's width.
 */
public class Ui {

    /** The HTML as styled text; null reads as empty. */
    public static CharSequence fromHtml(@Nullable String html) {
        return html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** Density-independent pixels as whole pixels of the context's display (the system's without one). */
    public static int dp2px(@Nullable Context context, float dp) {
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
