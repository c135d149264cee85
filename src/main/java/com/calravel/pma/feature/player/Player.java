package com.calravel.pma.feature.player;

import android.content.Context;
import android.view.ViewGroup;

import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayerException;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's audio service: live stations, on demand segments and videos, played on this device or
 * on a cast device.
 */
public interface Player {

    /**
     * The media info of preroll ad items; an item is an ad when its info is this very instance.
     */
    SbtMediaInfo AD_INFO = new SbtMediaInfo("Advertisement", null, null, null, null, null);

    /**
     * The text shown to the user for a playback error: a connection problem when an IOException
     * caused it, otherwise a general playback error.
     */
    static CharSequence getUiErrorMessage(SbtPlayerException error) {
        Context context = Ctx.get();
        // Walks the whole cause chain, so an IOException wrapped at any depth still counts as a
        // connection problem.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return context.getString(R.string.player_error_connection);
            }
        }
        return context.getString(R.string.player_error);
    }

    /**
     * Hears the position (currentPos), the length of the timeline (maxPos) and how much of it is
     * available (availPos), all in ms, each with whether it changed since the last call.
     */
    interface OnTimelineChangeListener {
        void onTimelineChanged(long currentPos, boolean currentPosChanged,
                               long maxPos, boolean maxPosChanged,
                               long availPos, boolean availPosChanged);
    }

    /**
     * The player's events and the service's own: the switches between live and on demand, the SG
     * Rewind shift and the start of a preroll.
     */
    interface Callback extends SbtPlayer.Listener {
        /**
         * The defaults do nothing, so a callback overrides only the events it needs.
         */
        default void onSwitchToLive(Station station) {
        }

        default void onSwitchToOnDemand(Segment segment) {
        }

        default void onSgRewindShiftChanged(int shiftSeconds) {
        }

        default void onPrerollStarted() {
        }

        /**
         * Hands every event to each callback added, in the order they were added.
         */
        class Composite implements Callback {
            /**
             * A copy-on-write list: a callback may add or remove callbacks, itself included, while
             * an event is handed out. That event still goes to the list as it was when the loop
             * began.
             */
            private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

            public void add(Callback callback) {
                // Duplicates are kept: a callback added twice hears each event twice, and remove
                // takes out only one of them.
                callbacks.add(callback);
            }

            public void remove(Callback callback) {
                callbacks.remove(callback);
            }

            /**
             * Only the events overridden here are relayed. A new event on Callback or its listener
             * needs its own override here, or the added callbacks never hear it.
             */
            @Override
            public void onPlayerStateChanged(SbtPlayer.PlaybackState state, boolean playWhenReady) {
                for (Callback c : callbacks) c.onPlayerStateChanged(state, playWhenReady);
            }

            @Override
            public void onError(SbtPlayerException error) {
                for (Callback c : callbacks) c.onError(error);
            }

            @Override
            public void onItemTransition(SbtMediaSource mediaSource, SbtMediaItem mediaItem, int index) {
                for (Callback c : callbacks) c.onItemTransition(mediaSource, mediaItem, index);
            }

            @Override
            public void onAdEvent(SbtPlayer.AdEvent adEvent) {
                for (Callback c : callbacks) c.onAdEvent(adEvent);
            }

            @Override
            public void onSwitchToLive(Station station) {
                for (Callback c : callbacks) c.onSwitchToLive(station);
            }

            @Override
            public void onSwitchToOnDemand(Segment segment) {
                for (Callback c : callbacks) c.onSwitchToOnDemand(segment);
            }

            @Override
            public void onSgRewindShiftChanged(int shiftSeconds) {
                for (Callback c : callbacks) c.onSgRewindShiftChanged(shiftSeconds);
            }

            @Override
            public void onPrerollStarted() {
                for (Callback c : callbacks) c.onPrerollStarted();
            }
        }
    }

    void setLiveDataAndSwitch(Station station);

    void setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(Station station);

    void playVideo(SbtMediaItem item);

    void playOnDemand(Segment segment, String parentCollectionArt, boolean playWhenReady);

    void playLive();

    void play();

    void pause();

    void resume();

    void stop();

    void seekTo(long posMs);

    void seekRelative(long deltaMs);

    boolean isStarted();

    boolean isPlaying();

    boolean isPaused();

    SbtPlayer.PlaybackState getPlaybackState();

    boolean isPlayWhenReady();

    boolean isLiveMode();

    /**
     * Any state that isn't live mode counts as on demand.
     */
    default boolean isOnDemandMode() {
        return !isLiveMode();
    }

    long getPosition();

    long getDuration();

    long getTimeToLive();

    Long getAvailableSeekDuration();

    int getBufferedPercentage();

    Station getStation();

    Stream getStream();

    Segment getSegment();

    Station getCurrentlyPlayingStation();

    void setSegments(Collection<Segment> segments, String parentCollectionArt);

    void setOnSegmentChangeListener(OnSegmentChangedListener listener);

    void registerOnTimelineChangeListener(OnTimelineChangeListener l);

    void unregisterOnTimelineChangeListener(OnTimelineChangeListener l);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void addIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void removeIcyMetadataListener(IcyReader.OnMetadataListener listener);

    boolean isRemoteSessionEnabled();

    void disconnectRemote();

    void setVisualOutContainer(ViewGroup root);

    SbtPlayer getUnderlyingLocalPlayer();

    void setUseController(boolean useController);

    void skipToNext();

    void skipToPrevious();

    SgRewind.SkipStatus getSgRewindSkipStatus();

    void playSgRewindNext();

    void playSgRewindPrev();

    boolean wasStationAudioStarted(int stationId);

    void setStationAudioStarted(int stationId);
}
