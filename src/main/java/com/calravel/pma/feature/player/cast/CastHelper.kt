package com.calravel.pma.feature.player.cast

import android.content.Context
import android.content.pm.PackageManager

/**
 * Google Cast runs through Google Play services: casting is offered only on a device that has
 * them.
 */
object CastHelper {

    private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        try {
            // This throws NameNotFoundException when the package is absent; the info itself is not
            // used.
            context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}
