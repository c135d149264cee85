/*
 * Backs an expandable navigation menu with two fixed groups, main and more, whose children are
 * menu items read by index from the app's navigation datasource. Group views are header layouts or
 * a blank layout, chosen by resource flags. Child view types encode both the group and whether the
 * child is the selected one, and each Holder applies its colors once when it is created. The
 * holder is stored in the view's tag and reused with recycled views. setPlayingSource stores the
 * playing state and refreshes the list, and a child shows the now-playing button only when it
 * matches that state.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.calravel.R
import com.calravel.commons.extension.androidx.core.getColorCompat
import com.calravel.news.NewsFragment
import com.calravel.pma.core.navigation.MenuItem
import com.calravel.pma.core.navigation.NavigationDatasource
import com.calravel.pma.feature.main.view.MenuFragment.PlayingSource
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.main.view.ondemand.OnDemandFragment
import com.calravel.rbm.data.Segment

class ExpandedMenuAdapter(private val context: Context) : BaseExpandableListAdapter() {
    private val navigationDatasource = NavigationDatasource.forAppMenu(context)
    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * Both header flags are read once, at construction.
     */
    private val showMainMenuHeader =
        context.resources.getBoolean(R.bool.showNavigationPanelIcon)
    private val showMoreMenuHeader =
        context.resources.getBoolean(R.bool.showMoreSectionHeader)
    var playingSegment: Segment? = null
        private set
    var playingSource: PlayingSource? = null
        private set
    /**
     * Selection starts at the first child of the main group.
     */
    private var selectedChildIndex: Int = 0
    private var selectedGroupIndex: Int = 0
    /**
     * Attached only while a child is being bound, so a later change reaches buttons only when they
     * are bound again.
     */
    private var mOnPlayingButtonListener: View.OnClickListener? = null

    /**
     * The groups carry no data: each known group returns a Unit placeholder, and any other
     * position returns null.
     */
    override fun getGroup(groupPosition: Int): Unit? {
        return when (groupPosition) {
            GROUP_POS_MAIN -> Unit
            GROUP_POS_MORE -> Unit
            else -> null
        }
    }

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // A recycled view is returned as is, since header views need no binding and the framework
        // reuses only views of the same group type.
        val view =
            convertView ?: when (getGroupType(groupPosition)) {
                GROUP_TYPE_MAIN_HEADER -> inflater.inflate(
                    R.layout.item_menu_top_header,
                    parent,
                    false
                )
                GROUP_TYPE_MORE_HEADER -> inflater.inflate(
                    R.layout.item_menu_header,
                    parent,
                    false
                )
                GROUP_TYPE_NO_HEADER -> inflater.inflate(R.layout.blank_layout, parent, false)
                else -> error("Unknown group view type")
            }
        return view
    }

    override fun getGroupCount() = 2

    override fun getGroupType(groupPosition: Int): Int = when (groupPosition) {
        // Example: with showMainMenuHeader false, group 0 gets type 2 and the blank layout.
        GROUP_POS_MAIN -> if (showMainMenuHeader) GROUP_TYPE_MAIN_HEADER else GROUP_TYPE_NO_HEADER
        GROUP_POS_MORE -> if (showMoreMenuHeader) GROUP_TYPE_MORE_HEADER else GROUP_TYPE_NO_HEADER
        else -> GROUP_TYPE_NO_HEADER
    }

    override fun getGroupTypeCount(): Int = 3

    override fun hasStableIds(): Boolean = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    private fun selected(childPosition: Int, groupPosition: Int): Boolean {
        return selectedChildIndex == childPosition && selectedGroupIndex == groupPosition
    }

    override fun getChild(groupPosition: Int, childPosition: Int): MenuItem {
        return when (groupPosition) {
            GROUP_POS_MAIN -> navigationDatasource.mainMenuItems[childPosition]
            GROUP_POS_MORE -> navigationDatasource.moreMenuItems[childPosition]
            else -> error("Unknown group position: $groupPosition")
        }
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long =
        childPosition.toLong()

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        // Reuses the holder from the recycled view's tag, or inflates a new one for this child's
        // type.
        val holder = getChildHolder(groupPosition, childPosition, convertView, parent)
        val menuItem = getChild(groupPosition, childPosition)
        holder.titleView.text = menuItem.title
        holder.iconImageView.setImageResource(menuItem.iconResId)
        if (menuItem.canDisplayNowPlaying(playingSource)) {
            holder.nowPlayingButton.visibility = View.VISIBLE
            holder.nowPlayingButton.setOnClickListener(mOnPlayingButtonListener)
        } else {
            // The listener is cleared as well, so a hidden button keeps no listener from an
            // earlier bind.
            holder.nowPlayingButton.visibility = ImageView.GONE
            holder.nowPlayingButton.setOnClickListener(null)
        }

        return holder.view
    }

    private fun getChildHolder(
        groupPosition: Int,
        childPosition: Int, convertView: View?, parent: ViewGroup
    ): Holder {
        // Reads the tag back as a Holder; a null view or a view without a tag yields null.
        fun View?.restoreHolder() = this?.tag as Holder?

        fun Holder.storeHolder() {
            view.tag = this
        }

        var holder = convertView.restoreHolder()
        if (holder == null) {
            holder = createHolder(groupPosition, childPosition, parent)
            holder.storeHolder()
        }
        return holder
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return when (groupPosition) {
            GROUP_POS_MAIN -> navigationDatasource.mainMenuItems.size
            GROUP_POS_MORE -> navigationDatasource.moreMenuItems.size
            else -> 0
        }

    }

    /**
     * Example: after selectedItem(0, 2), child 2 of group 0 gets type 1 (main selected), and child
     * 2 of group 1 gets type 2 (more).
     */
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {

        val isSelected = selected(childPosition, groupPosition)

        return when (groupPosition) {
            GROUP_POS_MAIN -> if (isSelected) CHILD_TYPE_MAIN_SELECTED else CHILD_TYPE_MAIN
            GROUP_POS_MORE -> if (isSelected) CHILD_TYPE_MORE_SELECTED else CHILD_TYPE_MORE
            else -> error("Unexpected group position $groupPosition")
        }
    }

    override fun getChildTypeCount(): Int = 4

    private fun createHolder(
        groupPosition: Int,
        childPosition: Int,
        parent: ViewGroup
    ): Holder {
        // Colors are set only here, at creation, so a recycled view keeps its styling; this holds
        // because views are reused only within the same child type.
        return when (getChildType(groupPosition, childPosition)) {
            CHILD_TYPE_MAIN, CHILD_TYPE_MAIN_SELECTED -> Holder(
                inflater.inflate(R.layout.item_menu, parent, false),
                getChildType(groupPosition, childPosition)
            )
            CHILD_TYPE_MORE, CHILD_TYPE_MORE_SELECTED -> Holder(
                inflater.inflate(R.layout.item_menu_more, parent, false),
                getChildType(groupPosition, childPosition)
            )
            else -> error("Unknown child type ${getChildType(groupPosition, childPosition)}")
        }
    }

    /**
     * Refreshes the list so every child's now-playing button is evaluated again.
     */
    fun setPlayingSource(source: PlayingSource?, segment: Segment?) {
        this.playingSource = source
        this.playingSegment = segment
        notifyDataSetChanged()
    }

    /**
     * Only records the indices and triggers no refresh, so the caller must refresh the list before
     * the new selection styling appears.
     */
    fun selectedItem(groupPosition: Int, childPosition: Int) {
        selectedChildIndex = childPosition
        selectedGroupIndex = groupPosition
    }

    fun setOnPlayingListener(listener: View.OnClickListener?) {
        mOnPlayingButtonListener = listener
    }

    /**
     * Looks up its child views once and applies the colors for the given child type. Every child
     * layout used here must contain these ids.
     */
    class Holder(
        val view: View,
        childType: Int
    ) {
        private val parentView = view.findViewById<View>(R.id.parentView)
        val titleView = view.findViewById<TextView>(R.id.title)
        val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
        val nowPlayingButton = view.findViewById<ImageView>(R.id.nowPlayingButton)


        init {
            val context = view.context
            when (childType) {
                CHILD_TYPE_MAIN_SELECTED, CHILD_TYPE_MORE_SELECTED -> {
                    parentView.setBackgroundColor(
                        context.getColorCompat(
                            R.color.menu_selected_color
                        )
                    )
                    titleView.setTextColor(context.getColorCompat(R.color.menu_selected_text_color))
                    // MULTIPLY tints the icon with the selected icon color.
                    iconImageView.setColorFilter(
                        context.getColorCompat(R.color.menu_selected_icons_color),
                        PorterDuff.Mode.MULTIPLY
                    )
                }
                else -> {
                    parentView.setBackgroundColor(Color.TRANSPARENT)
                    // Unselected rows differ only in title color: type 0 uses the main color, and
                    // every other type reaching here uses the more color.
                    if (childType == CHILD_TYPE_MAIN) {
                        titleView.setTextColor(context.getColorCompat(R.color.menu_main_text_color))
                    } else {
                        titleView.setTextColor(context.getColorCompat(R.color.menu_more_text_color))
                    }
                    iconImageView.setColorFilter(
                        context.getColorCompat(R.color.menu_icons_color),
                        PorterDuff.Mode.MULTIPLY
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "ExpandedMenuAdapter"
        /**
         * Group positions are used both as indexes and as group ids.
         */
        private const val GROUP_POS_MAIN = 0
        private const val GROUP_POS_MORE = 1
        /**
         * Four child types, 0 to 3, matching getChildTypeCount.
         */
        private const val CHILD_TYPE_MAIN = 0
        private const val CHILD_TYPE_MAIN_SELECTED = 1
        private const val CHILD_TYPE_MORE = 2
        private const val CHILD_TYPE_MORE_SELECTED = 3
        /**
         * Three group types, 0 to 2, matching getGroupTypeCount.
         */
        private const val GROUP_TYPE_MAIN_HEADER = 0
        private const val GROUP_TYPE_MORE_HEADER = 1
        private const val GROUP_TYPE_NO_HEADER = 2

        /**
         * True only when the item's original key exists and has no '@', and its key matches the
         * playing source. Example: an original key of "a@b" gives false, whatever is playing.
         */
        internal fun MenuItem.canDisplayNowPlaying(playingSource: PlayingSource?) =
            withoutQualifier() == true && matchToPlayingSource(playingSource)

        // Null when the item has no original key; false when that key carries an '@' qualifier.
        private fun MenuItem.withoutQualifier(): Boolean? = originalKey?.contains('@')?.not()

        /**
         * Compares the key, ignoring case, with the fully qualified class name of the fragment for
         * that source; a null source gives false.
         */
        private fun MenuItem.matchToPlayingSource(playingSource: PlayingSource?) =
            when (playingSource) {
                PlayingSource.LIVE -> key.equals(LiveFragment::class.java.name, true)
                PlayingSource.ON_DEMAND -> key.equals(OnDemandFragment::class.java.name, true)
                PlayingSource.NEWS -> key.equals(NewsFragment::class.java.name, true)
                else -> false
            }
    }
}
