package com.calravel.pma.core.navigation

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * The app's own navigation requests.
 */
class NavigationRequests {

    /** Shows a page (a fragment of that class, given the arguments if any) in the main screen. */
    data class ByFragmentClass(val fragmentClass: Class<out Fragment>, val arguments: Bundle? = null) : NavigationRequest

    /** Opens the address in an outside browser. */
    data class Browser(val uri: Uri) : NavigationRequest

    companion object {
        /**
         * JvmStatic and JvmOverloads let Java call fragment(cls) or fragment(cls, args) on the
         * class itself.
         */
        @JvmStatic
        @JvmOverloads
        fun fragment(fragmentClass: Class<out Fragment>, arguments: Bundle? = null): NavigationRequest =
            ByFragmentClass(fragmentClass, arguments)
    }
}
