package com.calravel.commons.lang;

public class MathUtils {

    /**
     * part of whole in whole percent, from 0 to 100; 0 when whole is not positive.
     */
    public static int percentage(long part, long whole) {
        if (whole <= 0) {
            return 0;
        }
        // Divides in whole numbers and rounds down, so 3 of 8 gives 300 / 8 = 37. Results outside
        // 0..100 are clamped.
        return (int) clamp(part * 100 / whole, 0, 100);
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
