package com.calravel.pma.feature.player.interactor

import android.net.Uri
import com.calravel.pma.feature.player.Player
import com.calravel.player.util.MediaType

/** Live content plays from the app's RAM buffer, which an HLS stream (.m3u8) doesn't go through. */
object CanSeekCurrentLiveContentUseCase {
    /**
     * False outside live mode, with no stream or url, or when the url's inferred type isn't M3U8.
     */
    @JvmStatic
    fun isPlayingHls(player: Player): Boolean =
        player.isLiveMode && player.stream?.url?.let { MediaType.inferFrom(Uri.parse(it)) } == MediaType.M3U8
}
