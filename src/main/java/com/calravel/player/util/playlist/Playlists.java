/*
 * Turns a stream address into a Tracklist. A .m3u or .pls address is fetched over HTTP and its
 * entries are read line by line, while any other address is passed on unread. Each entry becomes a
 * TrackInfo. Tracklist.tracklistOrOrigin then gets the tracks, or null, together with the original
 * url.
 */
package com.calravel.player.util.playlist;

import com.calravel.commons.connection.http.Httpx;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * Playlists that name streams: .m3u (one url a line, # comments) and .pls (FileN=url). Any other
 * url is a track by itself.
 */
public class Playlists {

    public static Tracklist getTracksFromPlaylist(String url) throws IOException, URISyntaxException {
        URI uri = new URI(url);
        // Only the lower-cased path is checked, so list.m3u?x=1 still counts as .m3u.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        boolean m3u = path.endsWith(".m3u");
        if (!m3u && !path.endsWith(".pls")) {
            return Tracklist.Companion.tracklistOrOrigin(null, url);
        }
        String text;
        // try-with-resources closes the response on every path, including the throw.
        try (Response response = Httpx.request(url).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Playlist error: " + response);
            }
            text = response.body().string();
        }
        List<TrackInfo> tracks = new ArrayList<>();
        // Splitting on \r?\n takes both Unix and Windows line ends.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            String track = null;
            if (m3u) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    track = line;
                }
            } else if (line.toLowerCase(Locale.ROOT).matches("file\\d+=.*")) {
                track = line.substring(line.indexOf('=') + 1).trim();
            }
            // An entry that isn't a valid URI makes resolve throw, and one with an unknown scheme
            // makes TrackInfo.create throw, failing the whole playlist.
            if (track != null) {
                // a relative entry is taken from the playlist's own address
                tracks.add(TrackInfo.create(uri.resolve(track).toString()));
            }
        }
        return Tracklist.Companion.tracklistOrOrigin(tracks, url);
    }
}
