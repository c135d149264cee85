/*
 * Declares the shared services the app hands out from one object: metrics, listener state,
 * now-playing, the station cache and the player.
 */
package com.calravel.model;

import com.calravel.pma.feature.nowplaying.entity.NowPlayingService;
import com.calravel.pma.feature.player.Player;
import com.calravel.service.StationsCacheService;

/**
 * The app-wide services that the application hands out.
 */
public interface AppComponents {

    MetricsModel metrics();

    Model model();

    NowPlayingService nowPlaying();

    @Deprecated
    StationsCacheService stationCacheService();

    Player player();
}
