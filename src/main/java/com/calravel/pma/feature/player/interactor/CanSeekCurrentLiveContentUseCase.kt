package com.calravel.pma.feature.player.interactor

import com.calravel.pma.feature.player.Player

/** Live content plays from the app's RAM buffer, which an HLS stream (.m3u8) doesn't go through. */
object CanSeekCurrentLiveContentUseCase {
    @JvmStatic
    fun isPlayingHls(player: Player): Boolean =
        player.isLiveMode && player.stream?.url?.substringBefore('?')?.endsWith(".m3u8", ignoreCase = true) == true
}
