package com.calravel.pma.core.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity

/**
 * The handlers of the requests that are not pages of the main screen (pages are shown by the
 * navigator itself).
 */
class NavigationHandlers {

    class BrowserHandler : NavigationHandler<NavigationRequests.Browser> {
        override fun handle(activity: FragmentActivity, request: NavigationRequests.Browser) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, request.uri))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No browser for ${request.uri}", e)
            }
        }
    }

    companion object {
        private const val TAG = "NavigationHandlers"

        /** The map that AppNavigation is built with: request class to its handler. */
        @JvmStatic
        fun all(): Map<Class<out NavigationRequest>, NavigationHandler<*>> = mapOf(
            NavigationRequests.Browser::class.java to BrowserHandler(),
        )
    }
}
