/*
 * Checks that AppNavigation's router holds a request while no navigator is set and hands it to the
 * next navigator set, and sends later requests straight to the current navigator.
 */
package com.calravel.pma.core.navigation

import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Test

class RouterTest {

    @Test
    fun requestsWaitForANavigatorAndGoToTheOneInFront() {
        val navigation = AppNavigation(emptyMap())
        val seen = mutableListOf<String>()
        fun navigator(name: String) = object : AppNavigator {
            override val currentPage = object : AppNavigator.Page {}
            override val lastFragmentClass: Class<out Fragment>? = null
            override fun setNavigationState(state: AppNavigator.NavState) {}
            override fun navigate(request: NavigationRequest, handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>) {
                seen += name + ":" + (request as NavigationRequests.ByFragmentClass).fragmentClass.simpleName
            }
        }
        navigation.router.navigate(Fragment::class.java)
        assertEquals(emptyList<String>(), seen)
        navigation.navigatorHolder.setNavigator(navigator("a"))
        navigation.router.navigate(Fragment::class.java)
        navigation.navigatorHolder.removeNavigator()
        navigation.router.navigate(Fragment::class.java)
        navigation.navigatorHolder.setNavigator(navigator("b"))
        // Traced: the first request waits and reaches a when a is set, and the second goes to a
        // directly. The third, made after a was removed, reaches b when b is set.
        assertEquals(listOf("a:Fragment", "a:Fragment", "b:Fragment"), seen)
    }
}
