package com.calravel.pma.core.navigation

/**
 * Holds the navigator of the activity in front; the activity sets it on resume and removes it on
 * pause.
 */
class NavigatorHolder internal constructor() {

    private var navigator: AppNavigator? = null
    private val pending = ArrayDeque<(AppNavigator) -> Unit>()

    fun setNavigator(navigator: AppNavigator) {
        this.navigator = navigator
        // Draining stops if a queued command swaps or removes the navigator; the rest wait for the
        // next one.
        while (pending.isNotEmpty() && this.navigator === navigator) {
            pending.removeFirst().invoke(navigator)
        }
    }

    fun removeNavigator() {
        navigator = null
    }

    /**
     * Runs at once when a navigator is set; otherwise it is queued in arrival order.
     */
    internal fun execute(command: (AppNavigator) -> Unit) {
        val navigator = navigator
        if (navigator != null) command(navigator) else pending.addLast(command)
    }
}
