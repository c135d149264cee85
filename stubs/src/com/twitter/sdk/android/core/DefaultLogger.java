package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's logger, which no registry serves: the lowest android.util.Log level
 * it writes.
 */
public class DefaultLogger {

    final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
