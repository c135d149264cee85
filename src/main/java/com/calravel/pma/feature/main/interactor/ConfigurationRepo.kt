package com.calravel.pma.feature.main.interactor

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The stations' configuration, as the player bar's view model and the large playlist are handed it.
 * Nothing the app reads names a now-playing metadata mapping yet, so every station's is empty.
 */
@Singleton
class ConfigurationRepo @Inject constructor() {

    fun getConfigurationForStation(stationId: Int): Configuration = Configuration()

    /** [nowPlayingMetadataMapping]: the large playlist's lines, each a template of `%%name` song fields. */
    class Configuration(val nowPlayingMetadataMapping: Array<String> = emptyArray())
}
