/*
 * Plays a live audio stream: a LiveStreamReader downloads it, and ExoPlayer reads from an
 * InputStream that the reader hands out, through an InputStreamDataSource under a placeholder URI.
 * The reader posts messages to a main-looper handler, and handleReaderMessage turns them into
 * starting the player, releasing it, stopping or reporting an error. Position, duration, loading
 * and buffer figures all come from the reader's PositionCalculator, not from ExoPlayer. Seeking
 * and resuming never seek inside ExoPlayer: they update the distance to live, release the player
 * and, when playing, build a new one that reads from that distance.
 */
package com.calravel.player.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.util.Logs;
import com.calravel.player.Config;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.stream.icy.IcyReader;

import java.util.Objects;

import java.io.InputStream;

public class SbtPlayerExoAudioLive extends SbtPlayerBase {

    private static final String LOG_TAG = SbtPlayerExoAudioLive.class.getSimpleName();
    private final String TAG = Logs.tag(LOG_TAG, this, true);

    /**
     * Also given to the reader; here it decides whether a lost connection releases or stops the
     * player.
     */
    private final boolean resetOnAttemptFail;

    /**
     * Main-looper handler, so reader messages and delayed restarts run on the main thread; doStop
     * clears everything queued on it.
     */
    final Handler handler;

    @SuppressWarnings("SpellCheckingInspection")
    private final Context context;
    private final Config config;
    final LiveStreamReader streamReader;
    /**
     * The reader's own calculator, fetched once, so both sides see the same position state.
     */
    private final PositionCalculator positionCalculator;
    /**
     * Null whenever no player is running; each start builds a fresh instance.
     */
    ExoPlayer exoPlayer;
    private final ExoPlayerListener exoPlayerListener;

    public SbtPlayerExoAudioLive(boolean resetOnAttemptFail) {
        super();
        this.resetOnAttemptFail = resetOnAttemptFail;
        context = Objects.requireNonNull(BaseApp.getInstance());
        config = new Config.Builder().build();
        // Created before the reader because the reader posts to it.
        handler = new Handler(Looper.getMainLooper(), this::handleReaderMessage);

        streamReader = new LiveStreamReader(config, handler, resetOnAttemptFail);
        positionCalculator = streamReader.getPositionCalculator();
        exoPlayerListener = new ExoPlayerListener();
    }

    @Override
    public void seekTo(long desiredPosition) {
        seekInternal(desiredPosition);
    }

    @Override
    public long getPosition() {
        return positionCalculator.getPosition();
    }

    @Override
    public long getDuration() {
        // Reported duration is the buffered window, so seeks range over what the reader holds.
        return positionCalculator.getApproximatedBufferSizeMs();
    }

    @Override
    public int getLoadingPercentage() {
        return positionCalculator.getBufferPercentage();
    }

    @Override
    public long getBufferDuration() {
        return positionCalculator.getBufferDuration();
    }

    @Override
    public long getTimeToLive() {
        // For example, 60000 ms buffered and position 45000 ms leave 15000 ms before the live
        // edge.
        return getBufferDuration() - getPosition();
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener onMetadataListener) {
        streamReader.setIcyMetadataListener(onMetadataListener);
    }

    @Override
    protected void onItemPrepared(int index, SbtMediaItem mediaItem, boolean playWhenReady) {
        // Only starts the reader; the player is built later, once the reader posts
        // MSG_TRACK_POSITION.
        streamReader.listenTo(mediaItem);
    }

    @Override
    protected void doPause() {
        if (null != exoPlayer) {
            exoPlayer.setPlayWhenReady(false);
        }
        streamReader.enterPauseMode();
        // Paused is reported at once, without waiting for a player callback.
        reportReadyAndPaused();
    }

    @Override
    protected void doPlay() {
        // Rebuilds the player at the stored position; a player is only started if isPlaying()
        // already holds.
        seekInternal(positionCalculator.getPosition());
        streamReader.exitPauseMode();
    }

    @Override
    protected void doStop() {
        releaseExoPlayer();
        streamReader.stop();
        // Drops queued reader messages and pending delayed restarts, so none can rebuild the
        // player after stop.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true for every code, so unknown codes count as handled and are ignored.
     */
    private boolean handleReaderMessage(Message msg) {
        // message codes posted by the stream reader
        switch (msg.what) {
            case LiveStreamReader.MSG_TRACK_POSITION:
                // The first track position starts playback from the start of the reader's stream.
                startPlayer(false);
                break;

            case LiveStreamReader.MSG_ERROR_CONNECTION_LOST:
                // Acts only when resetOnAttemptFail is set: a paused player stops fully, while a
                // playing one only loses its ExoPlayer.
                if (resetOnAttemptFail) {
                    if (isPaused()) {
                        stop();
                    } else {
                        releaseExoPlayer();
                    }
                }
                break;

            case LiveStreamReader.MSG_ERROR_CONNECTION_FAIL:
                stop();
                reportError(msg.obj);
                break;

            // Reaching the live edge while paused ends the session.
            case LiveStreamReader.MSG_LIVE_EDGE_REACHABLE:
                if (isPaused()) {
                    stop();
                }
                break;
        }
        return true;
    }

    void startPlayer(boolean seekToLivePosition) {
        // Any previous player is released first, so at most one exists; true reads from the
        // distance to live, false from the beginning.
        releaseExoPlayer();
        exoPlayer = new SimpleExoPlayer.Builder(context)
            .setLoadControl(config.exoPlayerLoadControl.get())
            .build();

        InputStream inputStream;
        if (seekToLivePosition) {
            inputStream = streamReader.getInputStream(streamReader.getPositionCalculator().getDistanceToLive());
        } else {
            inputStream = streamReader.getInputStreamFromBeginning();
        }

        // Every data source the factory makes wraps the same stream.
        DataSource.Factory factory = () -> new InputStreamDataSource(inputStream);
        ProgressiveMediaSource mediaSource =
            new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(Utils.FAKE_URI));

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(isPlayWhenReady());
        // The listener is attached after prepare, and the calculator is told that a player has
        // started.
        exoPlayer.addListener(exoPlayerListener);

        streamReader.getPositionCalculator().onPlayerStart();
        Log.d("TRACK_PLAYER_START", "player created and launched");
    }

    private void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }
        // The listener is removed before stop so the player's final state changes reach no report
        // or restart logic.
        exoPlayer.removeListener(exoPlayerListener);
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
    }

    private void seekInternal(long desiredPosition) {
        // The distance is stored even while paused, so a later doPlay starts from it.
        positionCalculator.updateDistanceToLive(desiredPosition);
        releaseExoPlayer();
        if (isPlaying()) {
            startPlayer(true);
        }
    }

    class ExoPlayerListener implements Player.Listener {

        private static final String L_TAG = "ExoPlayerListener";

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            Objects.requireNonNull(exoPlayer);
            onExoPlayerStateUpdate(exoPlayer.getPlayWhenReady(), playbackState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
            Objects.requireNonNull(exoPlayer);
            onExoPlayerStateUpdate(playWhenReady, exoPlayer.getPlaybackState());
        }

        private void onExoPlayerStateUpdate(boolean playWhenReady, @Player.State int playbackState) {
            // Ready with playWhenReady reports playing; ready while the base is preparing reports
            // paused.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                reportReadyAndPlaying();
            } else if (playbackState == Player.STATE_READY && isPreparing()) {
                // a player built while paused is ready paused
                reportReadyAndPaused();
            } else if (playbackState == Player.STATE_ENDED) {
                // tries to restore a live stream
                if (streamReader.isRunning()) {
                    // An ended stream is rebuilt at the live distance after 2500 ms if the reader
                    // still runs; doStop cancels this.
                    handler.postDelayed(() -> startPlayer(true), 2500L);
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            // Errors are only reported; the player is not released here.
            reportError(e);
        }
    }
}
