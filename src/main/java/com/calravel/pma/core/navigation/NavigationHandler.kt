package com.calravel.pma.core.navigation

import androidx.fragment.app.FragmentActivity

/**
 * Carries out one kind of navigation request on the activity that holds the navigator.
 */
interface NavigationHandler<T : NavigationRequest> {
    /**
     * The request's class picks the handler; see NavigationHandlers.dispatch for the lookup.
     */
    fun handle(activity: FragmentActivity, request: T)
}
