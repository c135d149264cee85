package com.calravel.pma.feature.main.view

import android.app.Activity
import android.os.Bundle
import com.calravel.App
import com.calravel.pma.core.navigation.NavigationDatasource

/**
 * Acts on the data of the push notification that started the main screen.
 */
object CloudMessagingNotificationHelper {

    /** The notification's link, opened when the user taps it. */
    const val KEY_URL = "url"

    @JvmStatic
    fun handleStartingOptions(activity: Activity, data: Bundle?) {
        // With no data, no URL, or no request made from it, nothing happens.
        val request = NavigationDatasource.createBrowserNavigation(data?.getString(KEY_URL)) ?: return
        App.ctx().navigation.router.navigate(request)
    }
}
