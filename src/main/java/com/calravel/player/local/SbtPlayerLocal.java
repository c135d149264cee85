/*
 * Wraps two underlying players that are created lazily and forwards calls to whichever is current.
 * switchTo changes current according to an item's content type and carries play-when-ready and the
 * visual container across. Listeners, the ICY metadata listener and the controller flag are stored
 * here and replayed onto each player as it is created, so a late player gets the same setup. Each
 * created player also gets a Handover bound to it, which reacts when that player moves to an item
 * of the other kind.
 */
package com.calravel.player.local;

import android.content.Context;
import android.view.ViewGroup;

import com.calravel.commons.func.Function;
import com.calravel.player.ConfigGlobal;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The player on this device: it plays a source's live items with the live player
 * (GLOBAL_CONFIG.sbtPlayerFactoryForLive) and the rest with the on-demand player
 * (ConfigGlobal.EXO_PLAYER_FACTORY), handing the source over from one to the other when the
 * current item needs the other one. Its listeners hear the player in use. A live item after the live
 * factory has changed gets a new live player from the new factory.
 */
public class SbtPlayerLocal implements SbtPlayer {

    private final Context context;
    /**
     * Kept so that players created later get every listener added before they existed. Duplicates
     * are not filtered here.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Made on the first live item, and replaced when the configured live factory changes.
     */
    private SbtPlayer livePlayer;
    /**
     * The factory livePlayer came from. It is compared by reference with
     * GLOBAL_CONFIG.sbtPlayerFactoryForLive to notice a change.
     */
    private Function<Context, SbtPlayer> liveFactory;
    private SbtPlayer onDemandPlayer;
    /**
     * Never null, since the constructor sets it, so forwarding calls need no null check.
     */
    private SbtPlayer current;
    private IcyReader.OnMetadataListener icyMetadataListener;
    private ViewGroup visualOutContainer;
    private boolean useController;

    public SbtPlayerLocal(Context context) {
        this.context = context;
        this.current = playerFor(SbtMediaSource.ContentType.ITEM_ON_DEMAND);
    }

    private SbtPlayer playerFor(SbtMediaSource.ContentType contentType) {
        // Only ITEM_LIVE counts as live. ITEM_ON_DEMAND and ITEM_VIDEO both go to the on-demand
        // player.
        boolean live = contentType == SbtMediaSource.ContentType.ITEM_LIVE;
        SbtPlayer player = live ? livePlayer : onDemandPlayer;
        // a live player of another factory than the one now chosen is left for a new one
        if (live && player != null && liveFactory != GLOBAL_CONFIG.sbtPlayerFactoryForLive) {
            player.stop();
            player = null;
        }
        if (player == null) {
            Function<Context, SbtPlayer> factory = live
                    ? GLOBAL_CONFIG.sbtPlayerFactoryForLive
                    : ConfigGlobal.EXO_PLAYER_FACTORY;
            player = factory.apply(context);
            player.addPlayerListener(new Handover(player));
            for (Listener listener : listeners) {
                player.addPlayerListener(listener);
            }
            // The stored settings are replayed so that a fresh player matches what callers set on
            // this wrapper before the player existed.
            player.setIcyMetaDataListener(icyMetadataListener);
            player.setUseController(useController);
            if (live) {
                livePlayer = player;
                liveFactory = factory;
            } else {
                onDemandPlayer = player;
            }
        }
        return player;
    }

    /* makes the player for the item at index the current one, stopping the other */
    private void switchTo(SbtMediaSource mediaSource, int index) {
        // -1 means "from the start", and the source's first item index is used instead. For
        // example, prepare(source) passes -1, so when the first item is 0 the player is chosen by
        // item 0's content type.
        int itemIndex = index != -1 ? index : mediaSource.getFirstItemIndex();
        // An empty source or an index out of range leaves current unchanged, and prepare still
        // hands the source to the current player.
        if (itemIndex < 0 || itemIndex >= mediaSource.getSize()) {
            return;
        }
        SbtPlayer player = playerFor(mediaSource.getItem(itemIndex).getContentType());
        if (player != current) {
            // The outgoing player's play-when-ready is carried over, so a switch during playback
            // keeps playing.
            boolean playWhenReady = current.isPlayWhenReady();
            current.stop();
            // Only the incoming player is given the container; the outgoing one has it taken away.
            current.setVisualOutContainer(null);
            current = player;
            current.setVisualOutContainer(visualOutContainer);
            current.setPlayWhenReady(playWhenReady);
        }
    }

    /* when the player in use moves on to an item that the other player plays, hands it the source */
    private class Handover implements Listener {
        private final SbtPlayer player;

        Handover(SbtPlayer player) {
            this.player = player;
        }

        @Override
        public void onItemTransition(SbtMediaSource mediaSource, SbtMediaItem mediaItem, int index) {
            // Acts only for the player in use, only on its own source, and only when the new item
            // needs the other player; playerFor may create that player here. For example, if the
            // on-demand player moves to an ITEM_LIVE item, it is stopped and the live player is
            // prepared at that index.
            if (player == current && mediaSource == player.getMediaSource()
                    && playerFor(mediaItem.getContentType()) != player) {
                switchTo(mediaSource, index);
                current.prepare(mediaSource, index);
            }
        }
    }

    @Override
    public void prepare(SbtMediaSource mediaSource, int seekedItemIndex) {
        switchTo(mediaSource, seekedItemIndex);
        current.prepare(mediaSource, seekedItemIndex);
    }

    @Override
    public void prepare(SbtMediaSource mediaSource, boolean resetQueue) {
        // With resetQueue false, the current player's item index is kept; with true, playback
        // starts from the source's first item.
        prepare(mediaSource, resetQueue ? -1 : getCurrentItemIndex());
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        prepare(mediaSource, -1);
    }

    @Override
    public void addPlayerListener(Listener listener) {
        listeners.add(listener);
        // This reaches the players that exist now; players created later get the listener in
        // playerFor.
        forEachPlayer(p -> p.addPlayerListener(listener));
    }

    @Override
    public void removePlayerListener(Listener listener) {
        listeners.remove(listener);
        forEachPlayer(p -> p.removePlayerListener(listener));
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener listener) {
        icyMetadataListener = listener;
        forEachPlayer(p -> p.setIcyMetaDataListener(listener));
    }

    @Override
    public void setUseController(boolean useController) {
        this.useController = useController;
        forEachPlayer(p -> p.setUseController(useController));
    }

    @Override
    public void setVisualOutContainer(ViewGroup playerViewContainer) {
        visualOutContainer = playerViewContainer;
        // Only current gets the container, and switchTo moves it on when the player changes.
        current.setVisualOutContainer(playerViewContainer);
    }

    /**
     * Touches only the players created so far.
     */
    private void forEachPlayer(java.util.function.Consumer<SbtPlayer> action) {
        if (livePlayer != null) {
            action.accept(livePlayer);
        }
        if (onDemandPlayer != null) {
            action.accept(onDemandPlayer);
        }
    }

    /**
     * Queries and controls from here on go to current alone, so they describe only the player in
     * use.
     */
    @Override
    public int getCurrentItemIndex() {
        return current.getCurrentItemIndex();
    }

    @Override
    public SbtMediaSource getMediaSource() {
        return current.getMediaSource();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        current.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void stop() {
        // Stops only the player in use; the other one was stopped when it was switched away from.
        current.stop();
    }

    @Override
    public boolean hasNext() {
        return current.hasNext();
    }

    @Override
    public boolean hasPrevious() {
        return current.hasPrevious();
    }

    @Override
    public void next() {
        // A move onto an item of the other kind is taken up by Handover when the current player
        // reports the transition.
        current.next();
    }

    @Override
    public void previous() {
        current.previous();
    }

    @Override
    public void seekToItem(int seekedItemIndex) {
        // Goes straight to current; the player changes only through prepare or a Handover
        // transition.
        current.seekToItem(seekedItemIndex);
    }

    @Override
    public void seekTo(long position) {
        current.seekTo(position);
    }

    @Override
    public boolean isStarted() {
        return current.isStarted();
    }

    @Override
    public boolean isPreparing() {
        return current.isPreparing();
    }

    @Override
    public boolean isPlaying() {
        return current.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return current.isPaused();
    }

    @Override
    public boolean isPlayWhenReady() {
        return current.isPlayWhenReady();
    }

    @Override
    public PlaybackState getPlaybackState() {
        return current.getPlaybackState();
    }

    @Override
    public long getPosition() {
        return current.getPosition();
    }

    @Override
    public long getDuration() {
        return current.getDuration();
    }

    @Override
    public int getLoadingPercentage() {
        return current.getLoadingPercentage();
    }

    @Override
    public long getBufferDuration() {
        return current.getBufferDuration();
    }

    @Override
    public long getTimeToLive() {
        return current.getTimeToLive();
    }
}
