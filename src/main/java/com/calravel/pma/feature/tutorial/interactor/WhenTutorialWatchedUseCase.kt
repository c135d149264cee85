/*
 * Marks the tutorial as seen by clearing first start and storing the version
 * ShouldShowTutorialUseCase compares.
 */
package com.calravel.pma.feature.tutorial.interactor

import com.calravel.App

internal object WhenTutorialWatchedUseCase {

    operator fun invoke() {
        val settings = App.getSettings()
        settings.isFirstStart = false
        settings.tutorialShownForAppVersion.set("4.6.35")
    }
}
