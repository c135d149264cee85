package com.calravel.rbm;

import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Settings of the station API, set once by the app at start.
 */
public final class RbmApi {

    /**
     * One shared, mutable instance; each field is unset until the app fills it.
     */
    public static final Config config = new Config();

    private RbmApi() {
    }

    /**
     * crashReporter may stay null, and DataConverterFactory checks for that.
     */
    public static class Config {
        /** Address of the station API, with no trailing slash. */
        public String baseUrl;
        /** Id of the brand station, whose entry a station group order list is read for. */
        public IntSupplier brandStationIdSupplier;
        /** Told of responses that can't be read. */
        public Consumer<Throwable> crashReporter;
    }
}
