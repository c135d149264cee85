package com.calravel.pma.feature.share.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calravel.commons.extension.android.content.start
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station

/** A way to share: a segment of a station's on-demand content, or a message with a link. */
interface ShareMethod {
    /**
     * The caption is the message. The link is the segment's url, else its video, else its audio
     * address, and may be null.
     */
    fun shareOnDemand(context: Context, station: Station, segment: Segment) =
        share(context, ShareUtils.caption(context, station, segment), ShareUtils.link(segment))

    fun share(context: Context, message: String?, link: String?)
}

/** The share methods, each sending the message and link with the intent its name says. */
object ShareMethods {
    const val TWITTER_PACKAGE = "com.twitter.android"
    const val FACEBOOK_PACKAGE = "com.facebook.katana"

    /**
     * The chooser lets the user pick the app each time. The message serves as both subject and
     * text.
     */
    @JvmField
    val GENERIC = send { m, l -> Intent.createChooser(ShareUtils.createShareIntent(m, m, l), null) }

    /**
     * SENDTO with a bare mailto: offers only mail apps and leaves the recipient to the user.
     */
    @JvmField
    val EMAIL = send { m, l ->
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, m).putExtra(Intent.EXTRA_TEXT, ShareUtils.join(m, l))
    }

    /**
     * sms_body is the extra that messaging apps read for the pre-filled text.
     */
    @JvmField
    val SMS = send { m, l -> Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", ShareUtils.join(m, l)) }

    /**
     * setPackage sends straight to that app; loadItems offers it only when the app has a launch
     * intent.
     */
    @JvmField
    val TWITTER = send { m, l -> ShareUtils.createShareIntent(m, m, l).setPackage(TWITTER_PACKAGE) }

    @JvmField
    val FACEBOOK = send { m, l -> ShareUtils.createShareIntent(m, m, l).setPackage(FACEBOOK_PACKAGE) }

    /**
     * Wraps an intent builder as a ShareMethod whose share starts the built intent from the given
     * context.
     */
    private fun send(intent: (String?, String?) -> Intent) = object : ShareMethod {
        override fun share(context: Context, message: String?, link: String?) = intent(message, link).start(context)
    }
}
