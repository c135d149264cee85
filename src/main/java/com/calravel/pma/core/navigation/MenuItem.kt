package com.calravel.pma.core.navigation

/**
 * An entry of the drawer menu. [originalKey] is the key the entry was listed under, which may
 * carry an '@' qualifier; [key] is the page (fragment class name) it stands for.
 */
class MenuItem(
    val title: CharSequence?,
    val iconResId: Int,
    val originalKey: String?,
    val request: NavigationRequest,
) {
    /**
     * "a.B@x" gives "a.B". A key with no '@' stays whole, and null stays null.
     */
    val key: String? = originalKey?.substringBefore('@')

    override fun toString() = "MenuItem($originalKey)"
}
