package com.calravel.pma.feature.player.interactor

import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType
import javax.inject.Inject

/** The live player in use, and its change: the next live playback is made by the chosen type's factory. */
class ChangeLivePlayerUseCase @Inject constructor() {

    /**
     * Matched by identity, so a factory that isn't one of the enum's gives null.
     */
    fun getCurrentLivePlayer(): LivePlayerFactoryType? =
        LivePlayerFactoryType.values().firstOrNull { it.factory === SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive }

    operator fun invoke(type: LivePlayerFactoryType) {
        // Sets the live factory on the global config, which every player shares.
        SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive = type.factory
    }
}
