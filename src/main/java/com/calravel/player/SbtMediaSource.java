package com.calravel.player;

import java.util.List;

/**
 * An ordered list of items that a player prepares as a whole (prepare) and then item by item
 * (prepareItem), hearing the results through its Listener.
 */
public interface SbtMediaSource {

    enum PreparationState {
        IDLE, PREPARING, DONE
    }

    enum ContentType {
        ITEM_ON_DEMAND, ITEM_LIVE, ITEM_VIDEO
    }

    /**
     * Hears the source-wide result (prepared or error) and the result for each item by its index.
     */
    interface Listener {
        void onSourcePrepared();

        void onSourceError();

        void onItemPrepared(int index, SbtMediaItem mediaItem);

        void onItemError(int index, SbtMediaItem mediaItem, Throwable error);
    }

    /**
     * Only DONE counts; a source that is still PREPARING is not prepared.
     */
    static boolean isPrepared(SbtMediaSource mediaSource) {
        return mediaSource.getPreparationState() == PreparationState.DONE;
    }

    /**
     * Empty means having no items, whatever the preparation state.
     */
    static boolean isEmpty(SbtMediaSource mediaSource) {
        return mediaSource.getSize() == 0;
    }

    int getFirstItemIndex();

    int getNextItemIndex(int index);

    int getPreviousItemIndex(int index);

    List<SbtMediaItem> getItems();

    int getSize();

    SbtMediaItem getItem(int index);

    PreparationState getPreparationState();

    Listener getListener();

    void setListener(Listener listener);

    void prepare();

    void prepareItem(int index);

    void cancel();
}
