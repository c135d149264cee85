package com.calravel.utils;

import android.util.Log;

/**
 * The app's debug log lines.
 */
public class LogUtils {

    public static void d(String tag, String message) {
        // Passed straight to Log.d, with no build check here.
        Log.d(tag, message);
    }
}
