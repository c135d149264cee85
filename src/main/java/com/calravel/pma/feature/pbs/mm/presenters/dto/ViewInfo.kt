package com.calravel.pma.feature.pbs.mm.presenters.dto

import android.net.Uri
import com.calravel.commons.func.Either

/**
 * What the show screen shows of an asset or a season (image is "" when there is none). video is
 * the address the player opens (right) or, for an asset with none, PBS's embed code that plays it
 * on a web page (left).
 */
class ViewInfo(
    var id: String? = null,
    var title: String? = null,
    var subtitle: String? = null,
    var image: String = "",
    var passport: Boolean = false,
    var video: Either<String, String>? = null,
    var slug: String? = null,
    var showSlug: String? = null,
    var showTitle: String? = null,
    var description: CharSequence? = null,
    var chapters: LongArray? = null,
    var webPage: String? = null,
    var adTagUrl: Uri? = null,
) {
    /** The label of a season in the season picker. */
    override fun toString(): String = title.orEmpty()
}
