package com.calravel.pma.feature.main.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient

/** Gives a page the location when it asks, as far as the listener has let the app have it. */
class WebChromeClientWithLocation(private val activity: Activity) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        callback.invoke(origin, granted, false)
    }
}
