package com.calravel.pma.core.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.MenuFragment

/**
 * The main screen's navigator: pages replace one another in the content frame, other requests go
 * to their handlers. A navigation made while the drawer is out closes it.
 */
open class PmaMainNavigator(private val activity: MainActivity) : AppNavigator {

    /**
     * Tracks the drawer; navigate closes it only while this is EXPANDED.
     */
    private var state = AppNavigator.NavState.COLLAPSED

    /**
     * Set right after commit, which runs the transaction later, so lastFragmentClass is right even
     * while it is pending.
     */
    private var requestedFragmentClass: Class<out Fragment>? = null

    /** The page asked for last, or the page shown (as after a restore) when none was asked for. */
    final override val lastFragmentClass: Class<out Fragment>?
        get() = requestedFragmentClass
            ?: activity.supportFragmentManager.findFragmentById(R.id.content_frame)?.javaClass

    /**
     * A content fragment that is not a Page, or no fragment, yields the shared empty page, never
     * null.
     */
    override val currentPage: AppNavigator.Page
        get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as? AppNavigator.Page
            ?: NO_PAGE

    override fun setNavigationState(state: AppNavigator.NavState) {
        this.state = state
    }

    override fun navigate(
        request: NavigationRequest,
        handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>
    ) {
        if (request is NavigationRequests.ByFragmentClass) {
            show(request.fragmentClass, request.arguments)
        } else {
            NavigationHandlers.dispatch(activity, request, handlers, TAG)
        }
        // Closed after the request is handled, for pages and handler requests alike.
        if (state == AppNavigator.NavState.EXPANDED) {
            state = AppNavigator.NavState.COLLAPSED
            activity.closeMenu()
        }
    }

    /** Shows the page; a page given arguments is made anew even when that page is shown. */
    private fun show(fragmentClass: Class<out Fragment>, arguments: Bundle?) {
        val fm = activity.supportFragmentManager
        val current = fm.findFragmentById(R.id.content_frame)
        // The same class with no arguments keeps the shown fragment and its state; arguments
        // always replace it.
        if (current == null || current.javaClass != fragmentClass || arguments != null) {
            fm.beginTransaction().replace(R.id.content_frame, fragmentClass, arguments).commit()
        }
        requestedFragmentClass = fragmentClass
        (fm.findFragmentById(R.id.menu_frame) as? MenuFragment)?.selectPage(fragmentClass)
    }

    companion object {
        private const val TAG = "PmaMainNavigator"
        private val NO_PAGE = object : AppNavigator.Page {}
    }
}
