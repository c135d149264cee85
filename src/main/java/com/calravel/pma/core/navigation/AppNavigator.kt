package com.calravel.pma.core.navigation

import androidx.fragment.app.Fragment

/**
 * Carries out navigation requests on one activity.
 */
interface AppNavigator {

    /** Whether the drawer menu is out. */
    enum class NavState { EXPANDED, COLLAPSED }

    /** A page that wants to know when the drawer opens and closes over it. */
    interface Page {
        /**
         * Both are empty by default, so a page overrides only the one it needs.
         */
        fun onDrawerExpanded() {}
        fun onDrawerCollapsed() {}
    }

    /** The page shown now; a plain page when it doesn't listen to the drawer. */
    val currentPage: Page

    /** The class of the last page shown, or null before the first. */
    val lastFragmentClass: Class<out Fragment>?

    fun setNavigationState(state: NavState)

    /**
     * The handlers come with each call, keyed by the request class they serve.
     */
    fun navigate(request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>)
}
