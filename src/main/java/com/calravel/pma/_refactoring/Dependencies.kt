package com.calravel.pma._refactoring

import com.calravel.App
import com.calravel.pma.feature.favorites.entity.FavoriteManager
import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.pbs.passport.PbsPassportManager
import com.calravel.player.SbtMediaItem
import com.calravel.pma.feature.player.preroll.PrerollHandler
import com.calravel.rbm.data.Underwriting
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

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
            // The station is read when the item starts, so it is the player's station at that
            // moment. Anything other than an Underwriting under the key sends nothing.
            PrerollHandler.sendImpressionEvent(it, app.player().station)
        }
    }

    /**
     * Each call asks the app's Hilt component again. Nothing is kept here.
     */
    fun pbsPassportManager(): PbsPassportManager =
        EntryPointAccessors.fromApplication(app, Services::class.java).pbsPassportManager()

    fun favoriteManager(): FavoriteManager = EntryPointAccessors.fromApplication(app, Services::class.java).favoriteManager()

    fun configurationProvider(): ConfigurationRepo =
        EntryPointAccessors.fromApplication(app, Services::class.java).configurationProvider()

    /** The app's services that non-injected code reaches here. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Services {
        fun pbsPassportManager(): PbsPassportManager
        fun favoriteManager(): FavoriteManager
        fun configurationProvider(): ConfigurationRepo
    }

    companion object {
        /**
         * This must be the key the preroll items are made with, or no impression is ever sent.
         */
        private const val METADATA_KEY_UNDERWRITING = "feature.underwriting.METADATA_KEY_UNDERWRITING"

        /**
         * Builds a new instance on each call, holding only the app. It throws if App.ctx() is
         * still null.
         */
        @JvmStatic
        fun get(): Dependencies = Dependencies(App.ctx()!!)
    }
}
