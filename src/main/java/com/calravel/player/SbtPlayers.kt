package com.calravel.player

import android.content.Context
import com.calravel.player.local.SbtPlayerLocal
import com.calravel.player.remote.SbtPlayerRemoteContext

/**
 * Makes the app's players: the local one, and the cast side, which stays empty (no remote player,
 * never connected) as long as Google Cast isn't part of the app.
 */
object SbtPlayers {

    @JvmStatic
    fun create(app: Context): SbtPlayerLocal = SbtPlayerLocal(app)

    @JvmStatic
    fun castOrEmpty(@Suppress("UNUSED_PARAMETER") app: Context): SbtPlayerRemoteContext = SbtPlayerRemoteContext()
}
