package com.calravel.pma.core.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The navigator of a screen other than the main one: requests that have a handler (a share, a
 * browser) are carried out on it; pages belong to the main screen and are not shown here.
 */
class ScreenNavigator(private val activity: FragmentActivity) : AppNavigator {
    /**
     * There are no pages here: a constant empty page, no last fragment, and the drawer state is
     * ignored.
     */
    override val currentPage: AppNavigator.Page = object : AppNavigator.Page {}
    override val lastFragmentClass: Class<out Fragment>? = null

    override fun setNavigationState(state: AppNavigator.NavState) {}

    /**
     * With the map from all(), a page request finds no handler here and is only logged.
     */
    override fun navigate(request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>) =
        NavigationHandlers.dispatch(activity, request, handlers, "ScreenNavigator")
}
