/*
 * Hilt wiring for the PBS Passport feature in the singleton component. One MvaultImpl is built
 * from the station id, API key and API secret held in string resources. The nested Bindings module
 * hands out PbsPassportManagerImpl wherever a PbsPassportManager is injected. Both objects live as
 * application-wide singletons.
 */
package com.calravel.pma.feature.pbs.passport.assembly

import android.content.Context

import com.calravel.R
import com.calravel.pma.feature.pbs.passport.PbsPassportManager
import com.calravel.pma.feature.pbs.passport.PbsPassportManagerImpl
import com.calravel.pma.feature.pbs.passport.data.MvaultImpl

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module(includes = [PbsManagerModule.Bindings::class])
@InstallIn(SingletonComponent::class)
object PbsManagerModule {
    @Provides
    @Singleton
    fun mvault(@ApplicationContext ctx: Context): MvaultImpl {
        // The three values are read once, when the singleton is first created.
        val mvaultStationId = ctx.getString(R.string.pbs__mvault_station_id)
        val mvaultApiKay = ctx.getString(R.string.pbs__mvault_api_key)
        val mvaultApiSecret = ctx.getString(R.string.pbs__mvault_api_secret)
        return MvaultImpl(mvaultStationId, mvaultApiKay, mvaultApiSecret)
    }

    @Module
    @InstallIn(SingletonComponent::class)
    interface Bindings {
        @Binds
        @Singleton
        fun pbsPassportManager(impl: PbsPassportManagerImpl): PbsPassportManager
    }
}
