package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's entry point, which no registry serves: it keeps the configuration it
 * is initialized with.
 */
public class Twitter {

    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
