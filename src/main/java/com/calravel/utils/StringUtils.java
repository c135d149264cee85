package com.calravel.utils;

import androidx.annotation.Nullable;

/**
 * Text helpers.
 */
public class StringUtils {

    /** True for null, empty and whitespace-only text. */
    public static boolean isBlank(@Nullable CharSequence s) {
        // trim() drops every character up to a space, so tabs and newlines count as blank too.
        return s == null || s.toString().trim().isEmpty();
    }
}
