package com.calravel.commons.lang;

/**
 * String helpers that Guava's Strings lacks.
 */
public final class Strings {

    private Strings() {
    }

    /** The longest prefix that all the strings share; null when there are none. */
    public static String prefix(String[] strings) {
        if (strings == null || strings.length == 0) {
            return null;
        }
        String prefix = strings[0];
        // The first pass compares the first string with itself, so it stays whole. After that the
        // prefix can only shrink.
        for (String s : strings) {
            int i = 0;
            int max = Math.min(prefix.length(), s.length());
            while (i < max && prefix.charAt(i) == s.charAt(i)) {
                i++;
            }
            // Once the prefix is empty it stays empty for the remaining strings.
            prefix = prefix.substring(0, i);
        }
        return prefix;
    }
}
