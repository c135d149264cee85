/*
 * Builds Media3 media sources for an array of uris. All of them share one
 * DefaultMediaSourceFactory over the caller's data source factory, so every source reads its bytes
 * the same way.
 */
package com.calravel.player.util;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayers {

    /**
     * One media source a uri, in order, each read through the given data source factory.
     */
    public static List<MediaSource> createMediaSources(DataSource.Factory dataSourceFactory, Uri[] uris) {
        // DefaultMediaSourceFactory picks each source's type from its item's uri.
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(dataSourceFactory);
        List<MediaSource> sources = new ArrayList<>(uris.length);
        for (Uri uri : uris) {
            sources.add(factory.createMediaSource(MediaItem.fromUri(uri)));
        }
        return sources;
    }
}
