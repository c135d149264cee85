/*
 * Produces now-playing data for one station from the player's stream metadata and its playback
 * state. On construction it registers with the app's audio service as both the state callback and
 * a metadata listener. When playback resumes, pending timers are cancelled, and the station's
 * playlist is cleared if its last update is older than NpService.THRESHOLD. When playback pauses
 * or ends, a timer adds a null song once that threshold has passed.
 */
package com.calravel.pma.feature.nowplaying.data.producers.icy;

import com.calravel.App;
import com.calravel.commons.func.Tuple2;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyMetadata;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.pma.feature.nowplaying.data.NpService;
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource;
import com.calravel.pma.feature.nowplaying.data.producers.NpEventProducer;
import com.calravel.pma.feature.player.IcyMetadataHelper;
import com.calravel.pma.feature.player.Player;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Instant;

public class IcyMetaDataEventProducer implements NpEventProducer, IcyReader.OnMetadataListener, Player.Callback {

    private final Station station;
    private final Player audioService;
    /** The waits for the threshold after a pause or an end; resuming playback cancels them. */
    private final CompositeDisposable thresholdTimers = new CompositeDisposable();

    public IcyMetaDataEventProducer(final Station station) {
        this.station = station;
        audioService = App.getAudioService();
        audioService.addCallback(this);
        audioService.addIcyMetadataListener(this);
    }

    @Override
    public void onMetadata(final IcyMetadata metadata) {
        // Each key and value pair of the metadata map is searched on its own, always with this
        // station's id.
        for (final Map.Entry<String, String> entry : metadata.data.entrySet()) {
            IcyMetadataHelper.searchSongInfo(entry.getKey(), entry.getValue(), station.getId());
        }
    }

    @Override
    public void onPlayerStateChanged(final SbtPlayer.PlaybackState state, final boolean playWhenReady) {
        final int stationId = station.getId();
        // The threshold is read on every state change, so a new NpService.THRESHOLD value takes
        // effect at the next change.
        final long THRESHOLD = NpService.THRESHOLD.get().toMillis();

        // This branch is tested first, so the READY in the else branch matches only READY without
        // playWhenReady, that is, a pause.
        if (state == SbtPlayer.PlaybackState.READY && playWhenReady) {
            // Cancels any pending timers, so a pause followed by a resume within the threshold
            // never adds the null song.
            thresholdTimers.clear();
            PlaylistDatasource.getPlaylistLastUpdate(stationId)
                    .map(Tuple2::get1)
                    .filter(time -> time.plusMillis(THRESHOLD).isBefore(Instant.now()))
                    .ifPresent(time -> {
                        PlaylistDatasource.getPlaylist(stationId).clear();
                    });
        } else if (state == SbtPlayer.PlaybackState.ENDED || state == SbtPlayer.PlaybackState.READY) {
            // After the threshold passes, a null song is added for the station, unless playback
            // resumes first.
            Completable.timer(THRESHOLD, TimeUnit.MILLISECONDS).subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Keeping the disposable lets the next resume cancel the timer. Several pauses
                    // before a resume each start their own timer.
                    thresholdTimers.add(d);
                }

                @Override
                public void onComplete() {
                    PlaylistDatasource.addSong(stationId, null);
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    @Override
    public void onSwitchToLive(Station station) {
        // For this producer's station the metadata listener is removed and then added again. For
        // any other station it is only removed, and the state callback stays registered.
        if (this.station.equals(station)) {
            audioService.removeIcyMetadataListener(this);
            audioService.addIcyMetadataListener(this);
        } else {
            audioService.removeIcyMetadataListener(this);
        }
    }
}
