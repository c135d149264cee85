/*
 * Decides whether the tutorial should appear. It does so only when the showTutorial resource flag
 * is on, and either this is the first start or the configured update version has not yet been
 * marked as shown.
 */
package com.calravel.pma.feature.tutorial.interactor

import com.calravel.App
import com.calravel.R

internal object ShouldShowTutorialUseCase {

    operator fun invoke(): Boolean {
        // The !! throws if App has no context yet, so this must only run once it exists.
        val context = App.ctx()!!
        val resources = context.resources

        val isTutorialEnabled = resources.getBoolean(R.bool.showTutorial)
        val appVersion = resources.getString(R.string.showTutorialOnUpdate)
        val settings = App.getSettings()

        val isFirstStart = settings.isFirstStart
        val shownForVersion = settings.tutorialShownForAppVersion.get()
        // Only re-show on update when the configured version is the current one
        val isNewVersionStart = appVersion == "4.6.35" && appVersion != shownForVersion

        return isTutorialEnabled && (isFirstStart || isNewVersionStart)
    }
}
