package com.calravel.commons.android.util;

public class Logs {

    /**
     * A log tag for one object: the tag, followed by the object's identity hash when asked for, so
     * that the lines of two instances can be told apart.
     */
    public static String tag(String tag, Object instance, boolean withInstance) {
        // Example: tag "Sync" with withInstance gives "Sync@" followed by the hash in hex.
        return withInstance ? tag + "@" + Integer.toHexString(System.identityHashCode(instance)) : tag;
    }
}
