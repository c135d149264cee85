package com.calravel.pma.feature.nowplaying.data.producers;

/**
 * A source of now-playing songs for one station, feeding PlaylistDatasource. A producer that
 * works from the moment it is made (ICY metadata) keeps the empty defaults.
 */
public interface NpEventProducer {

    /**
     * NpService calls this right after making it the running producer.
     */
    default void start() {
    }

    /**
     * NpService calls this when it switches to another station or is stopped.
     */
    default void stop() {
    }
}
