/*
 * Drives now-playing updates for one station through timed events. A ReloadEvent loads songs
 * through DataLoader on the io scheduler and schedules each song as a SongEvent. SongEvents are
 * then handled on the main thread, which writes them into PlaylistDatasource. Every load ends by
 * scheduling the next reload, using the periods below. start and stop create and dispose the
 * EventScheduler. The null checks exist because a load can finish after stop.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler;

import android.util.Log;

import com.annimon.stream.Stream;
import com.calravel.commons.func.Tuple2;
import com.calravel.pma.feature.nowplaying.data.NpService;
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource;
import com.calravel.pma.feature.nowplaying.data.SongInfo;
import com.calravel.pma.feature.nowplaying.data.events.ReloadEvent;
import com.calravel.pma.feature.nowplaying.data.events.SongEvent;
import com.calravel.pma.feature.nowplaying.data.producers.NpEventProducer;
import com.calravel.pra.common.EventScheduler;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.TemporalAmount;

public class ScheduledEventProducer implements NpEventProducer {

    private static final Duration DAILY_RELOAD_PERIOD = Duration.ofMinutes(30);
    /**
     * The shorter daily period applies after a load error and after the last song of a load.
     * Stations that are not daily use 15 seconds in every case.
     */
    private static final Duration DAILY_RELOAD_PERIOD_SHORT = Duration.ofMinutes(5);
    private static final Duration SNAPSHOT_RELOAD_PERIOD = Duration.ofSeconds(15);

    private static final String TAG = "ScheduledEventProducer";

    private final Station station;
    private final DataLoader dataLoader;
    private EventScheduler scheduler;
    private Instant punchTime;

    public ScheduledEventProducer(final Station station) {
        this.station = station;
        dataLoader = new DataLoader(station, DAILY_RELOAD_PERIOD);
    }

    @Override
    public void start() {
        // Calling start again while started does nothing and keeps the existing scheduler.
        if (scheduler != null) return;

        scheduler = new EventScheduler();

        // Reloads run on the io scheduler, and song events are delivered on the main thread.
        scheduler.listenFor(ReloadEvent.class, Schedulers.io(), this::load).listenFor(SongEvent.class, AndroidSchedulers.mainThread(), this::broadcast);

        // Schedules an immediate first load.
        scheduler.schedule(ReloadEvent.empty());
    }

    @Override
    public void stop() {
        if (scheduler == null) return;
        scheduler.disposeAll();
        // A null scheduler marks the producer as stopped for callbacks that arrive from a load
        // still in flight.
        scheduler = null;
    }

    /**
     * Reloads at most once per 10 seconds. For example, a call at 0 s only records the time, a
     * call at 5 s does nothing, and a call at 12 s reloads and resets the stamp. This expects
     * start to have been called, because punch uses the scheduler directly.
     */
    public void punchLoader() {
        if (punchedLongTimeAgo()) {
            punch();
        }
    }

    private void punch() {
        punchTime = Instant.now();
        scheduler.schedule(ReloadEvent.empty());
    }

    // The first call only records the time; later calls report whether more than 10 seconds have passed.
    private boolean punchedLongTimeAgo() {
        if (punchTime == null) {
            punchTime = Instant.now();
            return false;
        }
        return ChronoUnit.SECONDS.between(punchTime, Instant.now()) > 10;
    }

    private Disposable load(ReloadEvent event) {
        // Pending events are cleared before each load, so the new batch takes their place.
        scheduler.clearEvents();
        return dataLoader.load().subscribe(songs -> {
            // peek schedules every song as it passes, and findLast yields the final one. An empty
            // list goes to scheduleReloadOnEmptyResponse instead.
            Stream.of(songs).peek(ScheduledEventProducer.this::scheduleSong).findLast().ifPresentOrElse(songEvent -> {
                if (isDailySchedule()) {
                    // Stopped while loading: nothing to schedule on.
                    if (scheduler == null) return;
                    // Daily stations reload 30 minutes from now, whatever the songs' times are.
                    scheduler.schedule(ReloadEvent.atTime(LocalDateTime.now().plus(DAILY_RELOAD_PERIOD)));
                } else {
                    scheduleReloadAfterLastSong(songEvent);
                }
            }, this::scheduleReloadOnEmptyResponse);
        }, this::scheduleReloadOnError);
    }

    private void scheduleSong(final SongEvent event) {
        if (scheduler == null) return;
        scheduler.schedule(event);
    }

    private void scheduleReloadAfterLastSong(final SongEvent lastEvent) {
        if (scheduler == null) return;
        // After the last song comes a no-song event, then a reload at that song's end. If the end
        // is open, the reload falls at its start plus 5 minutes for daily stations, or plus 15
        // seconds otherwise.
        scheduler.schedule(SongEventProcessor.nosongAfter(lastEvent));
        scheduler.schedule(reloadAfter(lastEvent, reloadPeriodShort()));
    }

    private void scheduleReloadOnError(Throwable error) {
        Log.w(TAG, "Error while loading data", error);
        scheduleReload(reloadPeriodShort());
    }

    private void scheduleReloadOnEmptyResponse() {
        scheduleReload(reloadPeriod());
    }

    private void scheduleReload(final TemporalAmount reloadDelay) {
        if (scheduler == null) return;
        // A SongEvent without a value, starting now, which broadcast treats as no song.
        scheduler.schedule(new SongEvent.Builder().start(LocalDateTime.now()).build());
        scheduler.schedule(ReloadEvent.atTime(LocalDateTime.now().plus(reloadDelay)));
    }

    private TemporalAmount reloadPeriod() {
        return isDailySchedule() ? DAILY_RELOAD_PERIOD : SNAPSHOT_RELOAD_PERIOD;
    }

    private TemporalAmount reloadPeriodShort() {
        return isDailySchedule() ? DAILY_RELOAD_PERIOD_SHORT : SNAPSHOT_RELOAD_PERIOD;
    }

    private boolean isDailySchedule() {
        return station.getDisplayLiveStreamFormat().isDaily();
    }

    private Disposable broadcast(SongEvent event) {
        // The DUMMY song is treated the same as no value.
        SongInfo songInfo = event.getValue().filterNot(SongInfo.DUMMY::equals).orElse(null);
        if (songInfo == null) {
            PlaylistDatasource.getPlaylistLastUpdate(station.getId()).map(Tuple2::get1).ifPresent(lastResetTime -> {
                // A null song is added only when the last update is at least THRESHOLD old. With a
                // 60 s threshold, an update exactly 60 s ago qualifies, because the test is >= 0.
                if (Duration.between(lastResetTime, Instant.now()).compareTo(NpService.THRESHOLD.get()) >= 0) {
                    PlaylistDatasource.addSong(station.getId(), null);
                }
            });
        } else {
            PlaylistDatasource.addSong(station.getId(), songInfo);
        }
        // All the work here runs synchronously, so there is nothing to dispose.
        return Disposable.empty();
    }

    private ReloadEvent reloadAfter(final SongEvent event, final TemporalAmount possibleDuration) {
        final LocalDateTime endTime = event.getInterval().getEnd();
        final LocalDateTime startTime = event.getInterval().getStart();

        // Comparing by identity matches the MAX that Builder sets by default. For example, a song
        // starting at 12:00 with an open end, on a daily station, gives a reload at 12:05.
        return ReloadEvent.atTime(endTime == LocalDateTime.MAX ? startTime.plus(possibleDuration) : endTime);
    }

    public boolean isStarted() {
        return scheduler != null;
    }
}
