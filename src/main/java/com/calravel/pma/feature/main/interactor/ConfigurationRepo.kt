package com.calravel.pma.feature.main.interactor

import javax.inject.Inject
import javax.inject.Singleton

/** The stations' configuration, as the player bar's view model is handed it; it holds nothing for the bar yet. */
@Singleton
class ConfigurationRepo @Inject constructor()
