package com.calravel.pma.feature.share.view

import android.content.Context
import android.content.Intent
import com.calravel.R
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station

/** The share methods this device offers, and the texts they send. */
object ShareUtils {

    /** E-mail, text message and the system's chooser; Facebook and X where their app is installed; a bookmark of a segment. */
    @JvmStatic
    fun loadItems(context: Context, segment: Segment?): ArrayList<ShareDialogHelper.ShareItem> {
        fun item(type: ShareDialogHelper.ShareType, title: Int) = ShareDialogHelper.ShareItem(type, context.getString(title))
        // An app counts as installed only when the package manager gives it a launch intent.
        fun installed(pkg: String) = context.packageManager.getLaunchIntentForPackage(pkg) != null
        return arrayListOf(
            item(ShareDialogHelper.ShareType.EMAIL_TYPE, R.string.share_email),
            item(ShareDialogHelper.ShareType.SMS_TYPE, R.string.share_sms),
        ).apply {
            // Facebook and X are added only when installed, so the list is four to six items long.
            if (installed(ShareMethods.FACEBOOK_PACKAGE)) add(item(ShareDialogHelper.ShareType.FACEBOOK_TYPE, R.string.share_facebook))
            if (installed(ShareMethods.TWITTER_PACKAGE)) add(item(ShareDialogHelper.ShareType.TWITTER_TYPE, R.string.share_twitter))
            // Bookmark is offered only for a segment with some link, so a bookmark share always
            // carries one.
            if (segment != null && link(segment) != null) add(item(ShareDialogHelper.ShareType.BOOKMARK_TYPE, R.string.share_bookmark))
            // Generic is always added last, after email, SMS, Facebook, X and bookmark.
            add(item(ShareDialogHelper.ShareType.GENERIC_TYPE, R.string.share_generic))
        }
    }

    /** A plain-text ACTION_SEND of the text and link, with the subject. */
    @JvmStatic
    fun createShareIntent(subject: String?, text: String?, url: String?): Intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, join(text, url))

    /** The station's caption for the segment: its program (%%Show) and title (%%Episode). */
    fun caption(context: Context, station: Station, segment: Segment): String =
        context.getString(if (segment.hasVideo()) R.string.shareCaptionGeneric_onDemandVideo else R.string.shareCaptionGeneric_onDemandAudio)
            .replace("%%Show", segment.program?.title ?: station.name)
            .replace("%%Episode", segment.title)

    /**
     * The first address present wins: page url, then video, then audio. Null when the segment has
     * none.
     */
    fun link(segment: Segment): String? = segment.url ?: segment.videoUrl ?: segment.audioUrl

    /**
     * Nulls are dropped: join("Hi", "u") is "Hi u", join("Hi", null) is "Hi", and join(null, null)
     * is "".
     */
    fun join(text: String?, link: String?) = listOfNotNull(text, link).joinToString(" ")
}
