package com.calravel.pma.core.navigation

import android.net.Uri
import com.calravel.model.Model
import com.calravel.rbm.data.Station

object NavUtils {

    /**
     * The property of the station selected for live, or of the main station when there is no
     * selected one or it doesn't have the property.
     */
    @JvmStatic
    fun getCurrentOrMainStationProp(model: Model, prop: (Station) -> String?): String? =
        model.liveSelectedStation?.let(prop) ?: model.primaryStation?.let(prop)

    /** The address as a Uri, with "http://" put in front when it has no scheme. */
    @JvmStatic
    fun fixHttpUrl(url: String): Uri {
        val trimmed = url.trim()
        val uri = Uri.parse(trimmed)
        return if (uri.scheme == null) Uri.parse("http://$trimmed") else uri
    }
}
