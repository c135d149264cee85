package com.calravel.rbm.impl;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** The length of {@code days} days in milliseconds. */
    public static long days(int days) {
        // Any int count fits in a long: one day is 86,400,000 ms.
        return TimeUnit.DAYS.toMillis(days);
    }
}
