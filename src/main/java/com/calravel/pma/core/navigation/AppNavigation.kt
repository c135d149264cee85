/*
 * Builds a Router from handlers keyed by request class and exposes its NavigatorHolder.
 */
package com.calravel.pma.core.navigation

class AppNavigation(handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>) {

    val router = Router(handlers)
    val navigatorHolder: NavigatorHolder = router.getNavigationHolder()

}
