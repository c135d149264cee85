package com.calravel.pma._refactoring

import com.calravel.App
import com.calravel.player.SbtMediaItem
import com.calravel.pma.feature.player.preroll.PrerollHandler
import com.calravel.rbm.data.Underwriting

/**
 * Reaches the app's services from code that isn't injected yet.
 */
class Dependencies private constructor(private val app: App) {

    /**
     * Sends the underwriting impression of a preroll item (one that carries its underwriting) when
     * the player starts it; other items send nothing.
     */
    fun useCaseSendAnalyticOnPrerollUseCase(): (SbtMediaItem) -> Unit = { item ->
        (item.metadata[METADATA_KEY_UNDERWRITING] as? Underwriting)?.let {
            PrerollHandler.sendImpressionEvent(it, app.player().station)
        }
    }

    companion object {
        private const val METADATA_KEY_UNDERWRITING = "feature.underwriting.METADATA_KEY_UNDERWRITING"

        @JvmStatic
        fun get(): Dependencies = Dependencies(App.ctx()!!)
    }
}
