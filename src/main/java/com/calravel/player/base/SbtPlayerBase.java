/*
 * Shared state machine (IDLE, PREPARING, READY, ENDED) and queue navigation for players, leaving
 * the actual play, pause, stop and item start to subclasses. prepare() hooks a SourceListener to
 * the media source and starts its preparation. When the source reports it is prepared, a start
 * index is chosen and that item is requested. When the item is ready, control passes to the
 * subclass's onItemPrepared. Subclasses then call reportReady, reportEnded or reportError, which
 * update the volatile state and notify listeners through MainThreadListeners. playWhenReady is
 * only pushed to the engine while READY, through maybePlay.
 */
package com.calravel.player.base;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.calravel.commons.android.util.Logs;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayerException;
import com.calravel.player.stream.icy.IcyReader;

public abstract class SbtPlayerBase implements SbtPlayer {

    static final String LOG_TAG = "SbtPlayerBase";

    private ViewGroup visualOutContainer;

    final String TAG = Logs.tag(LOG_TAG, this, true);

    /**
     * Every listener notification in this class goes through this container.
     */
    private final MainThreadListeners playerListeners = new MainThreadListeners();

    private final SourceListener sourceListener = new SourceListener();

    private SbtMediaSource mediaSource = null;
    /**
     * -1 means no item chosen yet; handleOnSourcePrepared replaces it with the source's first
     * index.
     */
    private int currentItemIndex = -1;


    /**
     * volatile so getters called on other threads see the latest assignment.
     */
    private volatile PlaybackState playbackState = PlaybackState.IDLE;
    private volatile boolean playWhenReady = false;

    @Override
    public final int getCurrentItemIndex() {
        return currentItemIndex;
    }


    @Override
    public final SbtMediaSource getMediaSource() {
        return mediaSource;
    }


    @Override
    public final void prepare(SbtMediaSource mediaSource, final int seekedItemIndex) {
        // The previous source is unhooked and cancelled before the new one is stored.
        if (this.mediaSource != null) {
            this.mediaSource.setListener(null);
            this.mediaSource.cancel();
            this.mediaSource = null;
        }

        // Stored before the source is prepared, so handleOnSourcePrepared can keep it; -1 lets the
        // source pick its first item.
        this.currentItemIndex = seekedItemIndex;
        this.mediaSource = mediaSource;
        // A source that is already prepared and empty goes straight to ENDED: no PREPARING report,
        // no listener attached, no prepare call.
        if (SbtMediaSource.isPrepared(mediaSource) && SbtMediaSource.isEmpty(mediaSource)) { // already discovered
            // fixme: how about playerListeners ?
            transitToEnded();

        }else{
            // PREPARING is set before the listener is attached, so any state the source reports
            // during prepare() comes after it.
            reportPreparing();
            mediaSource.setListener(sourceListener);
            mediaSource.prepare();
        }
    }


    @Override
    public final void prepare(SbtMediaSource mediaSource, boolean resetQueue) {
        // Resetting starts from the first item; otherwise the current item index is kept.
        this.prepare(mediaSource, resetQueue ? -1 : currentItemIndex);
    }

    @Override
    public final void prepare(SbtMediaSource mediaSource) {
        this.prepare(mediaSource, -1);  // automatically starts from the beginning of the list
    }

    @Override
    public final void setPlayWhenReady(boolean playWhenReady) {
        // Repeating the same value does nothing. While not READY, maybePlay returns at once, so
        // the value is only stored and reportReady applies it later.
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            maybePlay();
        }
    }

    @Override
    public final void stop() {
        // Stopping from ENDED still goes on, since only IDLE and a missing source return early.
        if (playbackState == PlaybackState.IDLE) {
            return;
        }
        if (mediaSource == null) {
            return;
        }

        // Cancels the source, then stops the engine, then clears pending listener events, and only
        // then reports IDLE.
        mediaSource.cancel(); // todo: make optional ???

        doStop();
        playerListeners.cleanQueue();
        reportIdle();
    }

    @Override
    public final boolean hasNext() {
        /* It doesn't depend on the player state: ENDED, READY, IDLE, BUFFERING */
        return getNextItemIndex() != -1;
    }

    @Override
    public final boolean hasPrevious() {
        /* It doesn't depend on the player state: ENDED, READY, IDLE, BUFFERING */
        return getPreviousItemIndex() != -1;
    }

    @Override
    public final void next() {
        if (hasNext()) {
            // At the last item this does nothing; the source's -1 from getNextItemIndex ends the
            // queue.
            seekToItemImpl(getNextItemIndex());
        }
    }

    @Override
    public final void previous() {
        if (hasPrevious()) {
            seekToItemImpl(getPreviousItemIndex());
        }
    }

    @Override
    public final void seekToItem(final int seekedItemIndex) {
        // Seeking to the item already current does not restart it.
        if (seekedItemIndex != currentItemIndex) {
            seekToItemImpl(seekedItemIndex);
        }
    }


    @Override
    public void addPlayerListener(Listener listener) {
        playerListeners.add(listener);
    }

    @Override
    public void removePlayerListener(Listener listener) {
        playerListeners.remove(listener);
    }

    @Override
    public void setUseController(boolean useController) {
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener listener) {

    }
    @Override
    public void setVisualOutContainer(ViewGroup playerViewContainer) {
        // The same container (including null twice) returns early, so repeated calls don't detach
        // and reattach the view.
        if (playerViewContainer == this.visualOutContainer) {
            return;
        }
        if (playerViewContainer == null) {
            doInternalViewDetach(visualOutContainer);
        } else if (visualOutContainer == null) {
            doInternalViewAttach(playerViewContainer.getContext(), playerViewContainer);
        } else {
            // detach prev
            doInternalViewDetach(visualOutContainer);
            // attach new
            doInternalViewAttach(playerViewContainer.getContext(), playerViewContainer);
        }
        this.visualOutContainer = playerViewContainer;
    }


    @Override
    public final boolean isStarted() {
        final PlaybackState state = getPlaybackState();
        // True in PREPARING as well as READY; false in IDLE and ENDED.
        return state == PlaybackState.READY || state == PlaybackState.PREPARING;
    }

    @Override
    public final boolean isPreparing() {
        return getPlaybackState() == PlaybackState.PREPARING;
    }

    @Override
    public final boolean isPlaying() {
         // Requires READY, so a player still PREPARING with playWhenReady true reports false here.
         return playWhenReady && getPlaybackState() == PlaybackState.READY;
    }

    @Override
    public final boolean isPaused() {
        return !playWhenReady && getPlaybackState() == PlaybackState.READY;
    }

    @Override
    public final PlaybackState getPlaybackState() {
        return playbackState;
    }

    @Override
    public final boolean isPlayWhenReady() {
        return playWhenReady;
    }


    protected final void reportIdle() {
        // State is set before listeners are told, so a listener reading getPlaybackState sees the
        // new value.
        setPlaybackState(PlaybackState.IDLE);
        notifyListeners(PlaybackState.IDLE);
    }

    protected final void reportPreparing() {
        setPlaybackState(PlaybackState.PREPARING);
        notifyListeners(PlaybackState.PREPARING);
    }

    protected final void reportReadyAndPlaying() {  // fixme: use protected call forwarding from Exo wrapper
        reportReady(true);
    }

    protected final void reportReadyAndPaused() {  // fixme: use protected call forwarding from Exo wrapper
        reportReady(false);
    }

    /**
     * The argument is the internal player's own playWhenReady: a play or pause asked for while
     * preparing reaches it now. Listeners receive the stored playWhenReady field.
     */
    protected final void reportReady(boolean playWhenReady) {
        setPlaybackState(PlaybackState.READY);
        // When the flags differ, maybePlay calls doPlay or doPause and no READY event is sent from
        // here. Example: setPlayWhenReady(true) while PREPARING only stores true; a later
        // reportReady(false) then triggers doPlay().
        if (playWhenReady != this.playWhenReady) {
            maybePlay();
        } else {
            notifyListeners(PlaybackState.READY);
        }
    }

    protected final void reportReady() {
        // Passes the stored flag, so the comparison always matches and READY is announced without
        // calling doPlay or doPause.
        reportReady(isPlayWhenReady());
    }

    /**
     * Sends event when a single item is completed
     */
    protected final void reportEnded() {
        // With a next item, playback moves on through next() and listeners get no ENDED; ENDED is
        // sent only after the last item.
        if (hasNext()) {
            next(); // todo playbackState = PlaybackState.PREPARING ??? doStop ???
        } else {
            transitToEnded();
        }
    }

    protected final void reportItemTransition(SbtMediaSource mediaSource, SbtMediaItem mediaItem, int reason) {
        playerListeners.onItemTransition(mediaSource, mediaItem, reason);
    }

    protected final void reportError(Object errorCause) {
        Log.w(TAG, "#notifyError(details = " + errorCause + ")");
        final SbtPlayerException error;
        // A null cause becomes a generic "Unknown Error". An SbtPlayerException is passed on as
        // is, other Throwables are wrapped, and any other object goes in as the third constructor
        // argument.
        if (errorCause == null) {
            error = new SbtPlayerException("Unknown Error");
        } else {
            if (errorCause instanceof SbtPlayerException) {
                error = (SbtPlayerException) errorCause;
            } else if (errorCause instanceof Throwable) {
                error = new SbtPlayerException((Throwable) errorCause);
            } else {
                error = new SbtPlayerException(null, null, errorCause);
            }
        }
        // Listeners hear of the error before the engine is stopped. playbackState itself is not
        // changed here.
        playerListeners.onError(error);
        doStop(); // Disable playback after each error
    }


    protected final void reportAdEvent(AdEvent adEvent) {
        playerListeners.onAdEvent(adEvent);
    }


    protected final SbtMediaItem getCurrentItem() {
        // Before the source reports prepared, currentItemIndex can still be -1, and this passes it
        // on as is.
        return mediaSource.getItem(currentItemIndex);
    }


    protected final void syncWithInternalPlayWhenReady(boolean playWhenReady) {
        // Only mirrors the engine's flag: no maybePlay call and no listener event.
        this.playWhenReady = playWhenReady;
    }




    void handleOnSourcePrepared() {
        // Listeners told PREPARING by prepare() receive ENDED when the source turns out to be
        // empty.
        if (SbtMediaSource.isEmpty(mediaSource)) {
            // Listeners told PREPARING learn that there is nothing to play.
            transitToEnded();
        } else {
            // Example: prepare(source) sets -1; if the source's first index is 0, currentItemIndex
            // becomes 0 and item 0 is requested. After prepare(source, false) the earlier index is
            // kept.
            final int firstItemIndex = (currentItemIndex != -1)
                    ? currentItemIndex
                    : mediaSource.getFirstItemIndex();
            currentItemIndex = firstItemIndex;
            prepareItemInternal(firstItemIndex);
        }
    }

    void handleOnItemPrepared(final int preparedItemIndex, SbtMediaItem preparedMediaItem) {
        // The subclass receives the stored playWhenReady and decides how to start the item.
        onItemPrepared(preparedItemIndex, preparedMediaItem, playWhenReady); // TODO fixme forward the whole internal state
    }


    protected abstract void onItemPrepared(int preparedItemIndex, SbtMediaItem mediaItem, boolean playWhenReady);

    private void maybePlay() {
        // Does nothing unless the player is READY.
        // When playWhenReady changes between true/false, prepared playback actually starts/stops.
        if (playbackState != PlaybackState.READY) {
            return;
        }
        if (playWhenReady) {
            doPlay();
        } else {
            doPause();
        }
    }

    private void transitToEnded() {
        setPlaybackState(PlaybackState.ENDED);
        notifyListeners(PlaybackState.ENDED);
    }

    /* -1 while no source is set */
    private int getNextItemIndex() {
        return mediaSource == null ? -1 : mediaSource.getNextItemIndex(currentItemIndex);
    }

    private int getPreviousItemIndex() {
        return mediaSource == null ? -1 : mediaSource.getPreviousItemIndex(currentItemIndex);
    }


    private void seekToItemImpl(final int seekedItemIndex) {
        // The engine is stopped before the index changes. PREPARING is set without notifying
        // listeners, unlike reportPreparing.
        doStop();
        currentItemIndex = seekedItemIndex;
        setPlaybackState(PlaybackState.PREPARING);
        prepareItemInternal(seekedItemIndex);
    }

    private void prepareItemInternal(final int itemToBePrepared) {
        // Listeners hear of the item change before the source starts preparing that item.
        playerListeners.onItemTransition(mediaSource, mediaSource.getItem(itemToBePrepared), itemToBePrepared);
        mediaSource.prepareItem(itemToBePrepared);
    }


    private void notifyListeners(PlaybackState state) {
        // TODO: Use more complex observable e.g. LiveData
        playerListeners.onPlayerStateChanged(state, playWhenReady);
    }



    /* Performs some player state invariant check with some custom error tag */
    private static void assertState(SbtPlayer player, PlaybackState playbackState) {
        LangUtils.assertion(player.getPlaybackState() == playbackState, "Player should be in %s state", playbackState);
    }



    /* Does logical transition. Leaves implementation and consistency to subclasses
     *  |--> see getPlaybackState() for client API.
     * */
    private void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }


    /**
     * Default no-ops; subclasses that render into a view override them, and setVisualOutContainer
     * calls them.
     */
    protected void doInternalViewAttach(Context context, ViewGroup parent) { }



    protected void doInternalViewDetach(ViewGroup parent) { }

    /**
     * Called from maybePlay only while READY.
     */
    protected abstract void doPause();

    protected abstract void doPlay();

    /**
     * Called by stop, seekToItemImpl and reportError.
     */
    protected abstract void doStop();


    // Listens to media source’s state changes and handles them based on its internal rules.
    class SourceListener implements SbtMediaSource.Listener {
        @Override
        public void onSourcePrepared() {
            handleOnSourcePrepared();
        }

        @Override
        public void onSourceError() {
            // Source errors carry no cause, so reportError builds the generic exception.
            reportError(null); // <-- generic stub used
        }

        @Override
        public void onItemPrepared(int index, SbtMediaItem mediaItem) {
            handleOnItemPrepared(index, mediaItem);
        }

        @Override
        public void onItemError(int failedItemIndex, SbtMediaItem failedItem, Throwable error) {
            // The item's own cause is passed on, wrapped unless it is already an
            // SbtPlayerException.
            reportError(error); // <-- exact error cause used for failedItem problem
        }
    }

}
