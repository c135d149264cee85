package com.calravel.pma.feature.player.entity

import android.content.Context
import com.calravel.commons.func.Function
import com.calravel.player.ConfigGlobal
import com.calravel.player.SbtPlayer

/** The players that live radio can play with, each by its factory in ConfigGlobal. */
enum class LivePlayerFactoryType(val factory: Function<Context, SbtPlayer>) {
    /** The RAM-buffer live player that resets its stream when a connection attempt fails. */
    SBT_PLAYER(ConfigGlobal.SBT_PLAYER_FACTORY),

    /** The RAM-buffer live player as the app sets it by default. */
    SBT_PLAYER_TWEAKED(ConfigGlobal.SBT_PLAYER_TWEAKED_FACTORY),

    /** ExoPlayer straight on the stream, with no rewind. */
    EXO_PLAYER(ConfigGlobal.EXO_PLAYER_FACTORY),
}
