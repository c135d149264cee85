package com.calravel.pma.feature.main.interactor

import android.content.Context
import com.calravel.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The stations' configuration: the templates of the now-playing lines (the app's own, for every station). */
@Singleton
class ConfigurationRepo @Inject constructor(@ApplicationContext private val context: Context) {

    private val configuration by lazy { StationConfiguration(context.resources.getStringArray(R.array.now_playing_metadata_mapping)) }

    /**
     * The station id is ignored: every station gets the same configuration, read from resources
     * once on first use.
     */
    fun getConfigurationForStation(stationId: Int) = configuration

    class StationConfiguration(val nowPlayingMetadataMapping: Array<String>)
}
