package com.calravel.pma.core.navigation

import androidx.fragment.app.Fragment

/**
 * Where the app asks to go. Requests go to the navigator set on the holder; while none is set
 * (no main screen in front) they wait and run, in order, once one is set.
 */
class Router(private val handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>) {

    private val holder = NavigatorHolder()

    fun getNavigationHolder(): NavigatorHolder = holder

    fun navigate(request: NavigationRequest) {
        // Each request captures the handler map, so queued requests run with the same map once a
        // navigator is set.
        holder.execute { it.navigate(request, handlers) }
    }

    fun navigate(fragmentClass: Class<out Fragment>) {
        navigate(NavigationRequests.fragment(fragmentClass))
    }
}
