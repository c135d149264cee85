/*
 * Builds the app's drawer menu. forAppMenu makes three main pages (live, on demand, news) and two
 * "more" pages (help and support, message recording). Each is a MenuItem whose key is the
 * fragment's class name and whose request opens that fragment. createBrowserNavigation turns an
 * optional address into a request for an outside browser, with the address fixed by
 * NavUtils.fixHttpUrl.
 */
package com.calravel.pma.core.navigation

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.news.NewsFragment
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.main.view.ondemand.OnDemandFragment
import com.calravel.pma.feature.messagerecording.view.MessageRecordingFragment

/**
 * The places the app offers: the drawer menu's two groups (main pages and "more") and links out.
 */
class NavigationDatasource private constructor(
    val mainMenuItems: List<MenuItem>,
    val moreMenuItems: List<MenuItem>,
) {
    companion object {
        /**
         * Titles are read from the context's resources at the call, so they follow the locale in
         * force then, and a new call is needed after it changes.
         */
        @JvmStatic
        fun forAppMenu(context: Context): NavigationDatasource = NavigationDatasource(
            listOf(
                page(context, R.string.menu_live, R.drawable.ic_menu_live, LiveFragment::class.java),
                page(context, R.string.menu_on_demand, R.drawable.ic_menu_on_demand, OnDemandFragment::class.java),
                page(context, R.string.menu_news, R.drawable.ic_menu_news, NewsFragment::class.java),
            ),
            listOf(
                page(context, R.string.menu_help_and_support_title, R.drawable.ic_menu_help,
                    HelpAndSupportFragment::class.java),
                page(context, R.string.page_message_recording, R.drawable.ic_menu_message_recording,
                    MessageRecordingFragment::class.java),
            ),
        )

        /** A request that opens the address in an outside browser; null when there is none. */
        @JvmStatic
        fun createBrowserNavigation(url: String?): NavigationRequest? =
            if (url.isNullOrBlank()) null else NavigationRequests.Browser(NavUtils.fixHttpUrl(url))

        /**
         * The fragment's full class name is the originalKey. It holds no '@', so MenuItem.key is
         * the same name.
         */
        private fun page(
            context: Context,
            @StringRes title: Int,
            @DrawableRes icon: Int,
            fragmentClass: Class<out Fragment>
        ) = MenuItem(context.getText(title), icon, fragmentClass.name, NavigationRequests.fragment(fragmentClass))
    }
}
