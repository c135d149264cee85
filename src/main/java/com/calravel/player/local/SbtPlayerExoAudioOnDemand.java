/*
 * Plays on-demand media with one ExoPlayer that the global factory builds in the constructor; it
 * is stopped and reset between uses, never released here. Preparing an item turns its resolved
 * URIs into media sources and keeps them, so error retries can prepare them again. A listener maps
 * ExoPlayer states to the base class's ready and ended reports. It retries a failing window on a
 * timer, up to config.maxRetryAttemptsCount times per window index. An optional PlayerView shows
 * video, and its controls route play and pause back through this player.
 */
package com.calravel.player.local;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.annimon.stream.Optional;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.util.Logs;
import com.calravel.commons.lang.MathUtils;
import com.calravel.player.Config;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.util.ExoPlayers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Objects;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SbtPlayerExoAudioOnDemand extends SbtPlayerBase {

    private static final String LOG_TAG = SbtPlayerExoAudioOnDemand.class.getSimpleName();
    private final String tag = Logs.tag(LOG_TAG, this, true);

    private final Config config;
    /**
     * The same instance serves every item, since doStop resets it instead of releasing it.
     */
    private final ExoPlayer exoPlayer;
    private final ExoPlayerListener exoPlayerListener;
    private final Context context;
    /**
     * Stays empty until an item is prepared, and also when the item has no resolved URIs; prepare
     * then only logs a warning.
     */
    private Optional<List<MediaSource>> sourcesToPlay = Optional.empty();
    private PlayerView videoView;
    private boolean useController;
    /**
     * Starts disposed, so doStop may dispose it before any retry exists.
     */
    private Disposable retry = Disposable.disposed();

    public SbtPlayerExoAudioOnDemand(Context context) {
        this.context = context;
        this.exoPlayer = Objects.requireNonNull(GLOBAL_CONFIG.internalOnDemandExoPlayerFactory.apply(context));
        this.config = new Config.Builder().build();
        this.exoPlayerListener = new ExoPlayerListener();
        // The listener is attached once here; doStop detaches and reattaches it.
        this.exoPlayer.addListener(exoPlayerListener);
    }

    @Override
    public void seekTo(long desiredPosition) {
        long duration = getDuration();
        // seeking to end (prev and next seeks) with notification causes infinite
        // ExoPlayerListener#onPlaybackStateChanged(int) = 4 another infinite seek to end loop
        long maxSeekPos = duration == -1L ? desiredPosition : duration;
        // With duration 30000, a seek to 45000 becomes 30000 and a seek to -500 becomes 0; with
        // unknown duration (-1), the upper bound is the desired position itself.
        exoPlayer.seekTo(MathUtils.clamp(desiredPosition, 0L, maxSeekPos));
    }

    @Override
    public long getPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = exoPlayer.getDuration();
        // C.TIME_UNSET becomes -1, which seekTo treats as an unknown duration.
        return duration == C.TIME_UNSET ? -1L : duration;
    }

    @Override
    public int getLoadingPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    @Override
    public long getBufferDuration() {
        // The buffer duration is the item's duration, or -1 when that is unknown.
        return getDuration();
    }

    @Override
    public long getTimeToLive() {
        // On-demand media has no live edge.
        return C.TIME_UNSET;
    }

    @Override
    protected void onItemPrepared(int index, SbtMediaItem mediaItem, boolean playWhenReady) {
        // A data source factory is built for each item, carrying the global user agent.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, GLOBAL_CONFIG.getUserAgent(), null);
        sourcesToPlay = Optional.ofNullable(mediaItem.getResolvedUris())
                .map(uris -> ExoPlayers.createMediaSources(dataSourceFactory, uris));
        // Playback starts right away only when the player is set to play; the reset index is unset
        // here, so the start position is not forced.
        prepareExoPlayer(playWhenReady, C.INDEX_UNSET);
    }

    @Override
    public void setUseController(boolean useController) {
        // Kept so that a view attached later gets the same setting.
        this.useController = useController;
        if (videoView != null) {
            videoView.setUseController(useController);
        }
    }

    /* a video is drawn in a player view in the given container, with its controls when asked; their
     * play and pause go through this player, so that its state follows them */
    @Override
    protected void doInternalViewAttach(Context context, ViewGroup parent) {
        videoView = new PlayerView(context);
        videoView.setUseController(useController);
        // Play and pause go through the base setPlayWhenReady, so base state stays in step; all
        // other calls pass straight to exoPlayer.
        videoView.setPlayer(new ForwardingPlayer(exoPlayer) {
            @Override
            public void play() {
                SbtPlayerExoAudioOnDemand.this.setPlayWhenReady(true);
            }

            @Override
            public void pause() {
                SbtPlayerExoAudioOnDemand.this.setPlayWhenReady(false);
            }
        });
        parent.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void doInternalViewDetach(ViewGroup parent) {
        // Expects an earlier attach; the player is detached before the view is removed.
        videoView.setPlayer(null);
        parent.removeView(videoView);
        videoView = null;
    }

    @Override
    protected void doPause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void doPlay() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void doStop() {
        // A retry still waiting is dropped, so it can't prepare and play the player after stop.
        retry.dispose();
        // The listener is off during stop and the reset seek, so their state changes report
        // neither ready nor ended.
        exoPlayer.removeListener(exoPlayerListener);
        exoPlayer.stop();
        // reset position to default
        exoPlayer.seekToDefaultPosition();
        exoPlayer.addListener(exoPlayerListener);
    }

    /**
     * playWhenReady is set before the sources; INDEX_UNSET keeps the position, and any other index
     * restarts that window from its default position, as retries use.
     */
    private void prepareExoPlayer(boolean playWhenReady, int indexToResetAfter) {
        sourcesToPlay
                .executeIfPresent(list -> {
                    exoPlayer.setPlayWhenReady(playWhenReady);
                    exoPlayer.setMediaSources(list);
                    if (C.INDEX_UNSET != indexToResetAfter) {
                        exoPlayer.seekToDefaultPosition(indexToResetAfter);
                    }
                    exoPlayer.prepare();
                })
                .executeIfAbsent(() -> Log.w(tag, "prepareExoPlayer: no sources to play"));
    }

    private class ExoPlayerListener implements Player.Listener {

        /**
         * These two fields count consecutive errors on one window index.
         */
        private int errorCount = 0;
        private int indexUnderError = C.INDEX_UNSET;

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    Log.d(tag, "onPlayerStateChanged(): playbackState Changed to STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    Log.d(tag, "onPlayerStateChanged(): playbackState Changed to STATE_BUFFERING");
                    break;
                case Player.STATE_READY:
                    Log.d(tag, "onPlayerStateChanged(): playbackState Changed to STATE_READY");
                    // Ready is reported with the current playWhenReady, so it may mean playing or
                    // paused.
                    reportReady(exoPlayer.getPlayWhenReady());
                    break;
                case Player.STATE_ENDED:
                    Log.d(tag, "onPlayerStateChanged(): playbackState Changed to STATE_ENDED");
                    reportEnded();
                    break;
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
            // A play or pause change is reported only once the player is ready; otherwise
            // STATE_READY reports it later.
            if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                reportReady(playWhenReady);
            }
        }

        private void showToastError(PlaybackException error) {
            Toast.makeText(BaseApp.getInstance(), tag + "\n" + "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            int index = exoPlayer.getCurrentWindowIndex();
            // A repeat error on the same index counts up; a new index starts again at 0. With
            // maxRetryAttemptsCount 3, errors counted 0, 1 and 2 retry, and the fourth error ends
            // the item.
            if (index == indexUnderError) {
                // Recovery for the same index progressing
                errorCount++;
            } else {
                Log.i(tag, "Recovery: first error for this index: " + index);
                errorCount = 0;
                indexUnderError = index;
            }

            if (errorCount < config.maxRetryAttemptsCount) {
                // After config.timeToWaitBeforeConnectionRetry ms, the window is prepared again on
                // the main thread and set to play. It is kept in retry so doStop can cancel it.
                retry = Completable
                    .timer(config.timeToWaitBeforeConnectionRetry, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> prepareExoPlayer(true, index));
            } else {
                // The count goes back to 0 while indexUnderError stays, so a later error on the
                // same window counts from 1.
                errorCount = 0;
                reportEnded();
            }
        }
    }

}
