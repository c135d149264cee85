package com.calravel.pma.feature.nowplaying.data;

import androidx.annotation.Nullable;

import com.calravel.pma.feature.nowplaying.data.producers.NpEventProducer;
import com.calravel.pma.feature.nowplaying.data.producers.icy.IcyMetaDataEventProducer;
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.ScheduledEventProducer;
import com.calravel.rbm.data.NpDataFormat;
import com.calravel.rbm.data.Station;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.threeten.bp.Duration;

/**
 * Runs the now-playing producer of the live station: ICY metadata from the stream, or a feed
 * read by ScheduledEventProducer, as the station's display-live-stream-format says. Each start
 * hands out a request id; only the holder of the latest one can stop it.
 */
public class NpService {

    /** How long now-playing data stays current without a new report. */
    public static final Supplier<Duration> THRESHOLD = () -> Duration.ofSeconds(60);

    /**
     * An ICY producer follows the player on its own from the moment it is made, so there is one
     * per station for the app's lifetime.
     */
    private final Map<Integer, IcyMetaDataEventProducer> icyProducers = new HashMap<>();

    private NpEventProducer producer;
    private Station station;
    /**
     * -1 while nothing runs, so a stop(-1) only stops what is already stopped.
     */
    private int requestId = -1;
    /**
     * Counts up with every start, so an id isn't handed out twice until the int wraps.
     */
    private int lastRequestId = -1;

    /**
     * Starts the producer for the station, or keeps the running one when requestId is the latest
     * and the station is the same (a feed is then reloaded, at most every 10 s).
     *
     * @return the id to stop it with; -1 when nothing runs for the station
     */
    public synchronized int checkAndSwitch(@Nullable Station station, int requestId) {
        if (producer != null && requestId == this.requestId && station != null && station.equals(this.station)) {
            if (producer instanceof ScheduledEventProducer) ((ScheduledEventProducer) producer).punchLoader();
            return requestId;
        }
        // The old producer is stopped before the new one is made, even when the new station has
        // none.
        stopCurrent();
        NpEventProducer newProducer = station == null ? null : create(station);
        // Nothing runs now: the previous producer was stopped above.
        if (newProducer == null) return -1;
        producer = newProducer;
        this.station = station;
        producer.start();
        // A fresh id on every switch, so a stop() with an id from an earlier start does nothing.
        return this.requestId = ++lastRequestId;
    }

    /** Stops the producer started under requestId, if it is still the running one. */
    public synchronized void stop(int requestId) {
        // Ids from earlier starts are ignored; only the latest holder can stop.
        if (requestId == this.requestId) stopCurrent();
    }

    private void stopCurrent() {
        if (producer != null) producer.stop();
        producer = null;
        station = null;
        requestId = -1;
    }

    @Nullable
    private NpEventProducer create(Station station) {
        NpDataFormat format = station.getDisplayLiveStreamFormat();
        // No format, or NONE, means no producer for the station.
        if (format == null || format == NpDataFormat.NONE) return null;
        if (format == NpDataFormat.ICY_METADATA) {
            // Kept per station id for the app's lifetime, so coming back to a station reuses its
            // producer.
            return icyProducers.computeIfAbsent(station.getId(), id -> new IcyMetaDataEventProducer(station));
        }
        return new ScheduledEventProducer(station);
    }
}
