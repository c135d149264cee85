package com.calravel.pma.core.navigation

import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * The app's own navigation requests.
 */
class NavigationRequests {

    /** Shows a page (a fragment of that class) in the main screen. */
    data class ByFragmentClass(val fragmentClass: Class<out Fragment>) : NavigationRequest

    /** Opens the address in an outside browser. */
    data class Browser(val uri: Uri) : NavigationRequest

    companion object {
        @JvmStatic
        fun fragment(fragmentClass: Class<out Fragment>): NavigationRequest = ByFragmentClass(fragmentClass)
    }
}
