/*
 * Builds share options with ShareUtils.loadItems, shows them in an alert dialog through
 * ShareAdapter, and acts on the tapped option. With a segment, a bookmark choice goes to
 * ShareBookmark and any other choice goes to a ShareMethod's shareOnDemand, both using the
 * selected live station. Without a segment, the message and link go to the chosen ShareMethod's
 * share. The dialog's item position indexes shareItems directly, so the adapter and the listener
 * must read the same list, and hasShareMethods tells whether that list has any entries.
 */
package com.calravel.pma.feature.share.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.calravel.App
import com.calravel.R
import com.calravel.rbm.data.Segment

import kotlin.jvm.JvmStatic

@Deprecated("Refactor this class.")
class ShareDialogHelper @JvmOverloads constructor(
    private val context: Context,
    private val segment: Segment?,
    private val linkToContent: String? = null,
    private val message: String? = null,
) {
    /**
     * As an inner class, the listener reads this helper's segment, message, linkToContent and
     * shareItems.
     */
    private val onShareItemClickListener: DialogInterface.OnClickListener = OnShareItemClickListener()
    /**
     * Loaded once at construction; the adapter shows this list in order, so each dialog position
     * matches an index here.
     */
    val shareItems: ArrayList<ShareItem> = ShareUtils.loadItems(context, segment)

    fun hasShareMethods(): Boolean = shareItems.isNotEmpty()

    fun showShareDialog() {
        val shareDialogBuilder = AlertDialog.Builder(context)
        shareDialogBuilder.setTitle(R.string.popup_share_title)
        shareDialogBuilder.setIcon(android.R.drawable.ic_menu_share)
        // The dialog passes the tapped row's position to the listener as `which`.
        shareDialogBuilder.setAdapter(ShareAdapter(context, shareItems), onShareItemClickListener)
        val alert = shareDialogBuilder.create()
        alert.show()
    }

    private inner class OnShareItemClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val shareItem = shareItems[which]
            val shareType = shareItem.shareType
            if (segment != null) {
                // Sharing a segment requires a selected live station; with none, this throws
                // IllegalStateException, and a null App.ctx() fails on the !! assertion.
                val selectedStation = App.ctx()!!.model().liveSelectedStation
                    ?: throw IllegalStateException(
                        "some channel should be selected already"
                    )
                // A bookmark does not use a ShareMethod; it is saved by station id through the
                // station cache service.
                when (shareType) {
                    ShareType.BOOKMARK_TYPE -> ShareBookmark.shareThroughBookmark(
                        context,
                        selectedStation.id,
                        segment,
                        App.ctx()!!.stationCacheService(),
                    )

                    else -> shareHandler(shareType).shareOnDemand(context, selectedStation, segment)
                }
            } else if (message != null || linkToContent != null) {
                // Reached only when there is no segment and at least one of message or link is
                // non-null; if both are null, the tap does nothing.
                shareHandler(shareType).share(context, message, linkToContent)
            }
        }

        /**
         * Maps each sharing type to its ShareMethods constant; BOOKMARK_TYPE is not mapped here
         * and throws IllegalStateException.
         */
        private fun shareHandler(shareType: ShareType): ShareMethod {
            return when (shareType) {
                ShareType.TWITTER_TYPE -> ShareMethods.TWITTER
                ShareType.GENERIC_TYPE -> ShareMethods.GENERIC
                ShareType.SMS_TYPE -> ShareMethods.SMS
                ShareType.EMAIL_TYPE -> ShareMethods.EMAIL
                ShareType.FACEBOOK_TYPE -> ShareMethods.FACEBOOK
                else -> throw IllegalStateException("Unsupported share method")
            }
        }
    }

    /**
     * toString returns the title, so anything that renders the item as text shows that label.
     */
    class ShareItem(@JvmField val shareType: ShareType, val title: CharSequence) {
        override fun toString(): String {
            return title.toString()
        }
    }

    class ShareAdapter(
        context: Context,
        private val items: ArrayList<ShareItem>,
    ) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Returns the title rather than the ShareItem; getView uses it as the row text.
         */
        override fun getItem(position: Int): CharSequence {
            return items[position].title
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Reuses convertView when one is given, otherwise inflates item_share without attaching
         * it, because the list attaches the row itself.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val result = convertView
                ?: inflater.inflate(R.layout.item_share, parent, false)
            // Recycled views must get the title of the current position too
            val tv = result!!.findViewById<TextView>(R.id.title)
            tv.text = getItem(position)
            return result
        }
    }

    /**
     * key is the string form that parse matches against.
     */
    enum class ShareType(private val key: String) {
        BOOKMARK_TYPE("bookmark_type"),
        EMAIL_TYPE("email_type"),
        FACEBOOK_TYPE("facebook_type"),
        GENERIC_TYPE("generic_type"),
        SMS_TYPE("sms_type"),
        TWITTER_TYPE("twitter_type");

        companion object {
            @JvmStatic
            fun parse(value: String): ShareType {
                // The match is exact and case-sensitive, e.g. "sms_type" gives SMS_TYPE; a value
                // with no matching key throws NoSuchElementException.
                return entries.first { it.key == value }
            }
        }
    }

    companion object {
        const val TAG: String = "ShareUtils"
    }
}
