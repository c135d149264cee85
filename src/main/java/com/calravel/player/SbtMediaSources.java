package com.calravel.player;

import android.net.Uri;

import java.util.List;

/**
 * Helpers that make media sources and search them.
 */
public class SbtMediaSources {

    public static SbtMediaSource of(List<SbtMediaItem> items) {
        return new SbtMediaSourceBase(items);
    }

    /**
     * The index of the first item whose original uri is the given one; -1 when there is no source
     * or no such item.
     */
    public static int getIndexByOriginalUri(SbtMediaSource mediaSource, Uri originalUri) {
        if (mediaSource != null) {
            List<SbtMediaItem> items = mediaSource.getItems();
            for (int i = 0; i < items.size(); i++) {
                // An item whose original uri is null makes this throw. A null originalUri matches
                // nothing.
                if (items.get(i).getOriginalUri().equals(originalUri)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
