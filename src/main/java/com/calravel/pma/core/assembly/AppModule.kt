/*
 * Tells Hilt how to build the app-wide objects it can't construct by itself, in the singleton
 * component. The Application is cast to App and BaseApp so that both can be injected, and the
 * player and the now-playing service are built from them. Functions marked @Singleton give one
 * shared instance, while the others run on each request.
 */
package com.calravel.pma.core.assembly

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.calravel.App
import com.calravel.commons.android.app.BaseApp
import com.calravel.pma.common.uid.AppUidProvider
import com.calravel.pma.core.navigation.AppNavigation
import com.calravel.pma.core.navigation.NavigationHandlers
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pra.app.cache.CacheDatabase
import com.calravel.service.StationsCacheService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * The app-wide services that have no injectable constructor.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * The cast throws ClassCastException when the running Application isn't an App.
     */
    @Provides
    fun app(application: Application): App = application as App

    @Provides
    fun baseApp(application: Application): BaseApp = application as BaseApp

    @Provides
    @Singleton
    fun nowPlayingService(app: BaseApp): NowPlayingService = NowPlayingService(app)

    /**
     * One player for the process, built from the app, the session uid provider and the stations
     * cache.
     */
    @Provides
    @Singleton
    fun player(app: App, appUidProvider: AppUidProvider, stationsCacheService: StationsCacheService): Player =
        PlayerImpl(app, appUidProvider, stationsCacheService)

    /** The router's handlers: one for each kind of request the app routes. */
    @Provides
    @Singleton
    fun navigation(): AppNavigation = AppNavigation(NavigationHandlers.all())

    /**
     * Builds the Room database named CacheDatabase.NAME once. build() doesn't open the file, so
     * disk work waits for the first query.
     */
    @Provides
    @Singleton
    fun cacheDatabase(@ApplicationContext context: Context): CacheDatabase =
        Room.databaseBuilder(context, CacheDatabase::class.java, CacheDatabase.NAME).build()
}
