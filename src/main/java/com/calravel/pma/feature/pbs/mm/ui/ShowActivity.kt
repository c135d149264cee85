/*
 * Shows one show's page: a header, an expandable description, social links, a season picker and up
 * to four paged thumbnail galleries, all driven by the injected presenter. onCreate reads the
 * launch arguments, asks the presenter to load the show, and the presenter then calls back the
 * ShowScreen.View setters to fill each section. Galleries use GridAdapter, which adds a trailing
 * "load more" cell while more items exist; a shared attach listener notices when that cell appears
 * and asks the presenter for the next page. ThmbHolder routes taps and its share menu back to the
 * activity through its context, and the show title saved by setTitle is reused when playing and
 * sharing.
 */
package com.calravel.pma.feature.pbs.mm.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.common.base.Strings
import com.nostra13.universalimageloader.core.ImageLoader
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.common.ktx.android.setVisibility
import com.calravel.commons.android.app.Ctx
import com.calravel.commons.android.util.Ui
import com.calravel.commons.android.view.UpdatableWith
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.lang.LangUtils
import com.calravel.pma.common.imageloader.Resizer
import com.calravel.pma.feature.main.view.BaseActivity
import com.calravel.pma.feature.main.view.VideoPlayerActivity
import com.calravel.pma.feature.pbs.mm.data.net.dto.Link
import com.calravel.pma.feature.pbs.mm.presenters.ShowScreen
import com.calravel.pma.feature.pbs.mm.presenters.dto.ViewInfo
import com.calravel.pma.feature.share.view.ShareUtils
import com.calravel.pma.pmaIntent
import com.calravel.pma.requireLaunchArgs
import com.calravel.rbm.data.Station
import com.calravel.utils.UiUtils

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.parcelize.Parcelize

import javax.inject.Inject

@AndroidEntryPoint(BaseActivity::class)
class ShowActivity : Hilt_ShowActivity(), ShowScreen.View {

    @Inject
    internal lateinit var mPresenter: ShowScreen.Presenter
    /**
     * Saved from the launch arguments before the load starts, so the season dialog can later call
     * loadRecent for the same show.
     */
    private var mShowId: String? = null
    /**
     * Null until the presenter calls setTitle; gotoVideo and share read it afterwards.
     */
    private var mShowTitle: String? = null
    /**
     * Set by enableChildSecurity and inverted into the player's childSecurity flag in gotoVideo.
     */
    private var mForKids: Boolean = false

    /**
     * Resolved on first access, which is in onCreate, and read again in gotoVideo for the metrics
     * bundle.
     */
    private val arguments: Arguments by lazy(this::requireLaunchArgs)

    override fun onCreate(savedInstanceState: Bundle?) {
        setChildSecurityCheckEnabled(false)
        super.onCreate(savedInstanceState)
        // The base onCreate may already have finished the activity; returning here skips all view
        // setup and the presenter load.
        if (isFinishing) return

        // Lays content out behind the status bar, which is made transparent below, so the header
        // image reaches the top edge.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.pbs__activity_show)
        val toolbar = findViewById<Toolbar>(R.id.header_toolbar)

        arguments.run {
            mShowId = showId
            // The load starts before the toolbar is installed; views it reports into are looked up
            // by id when each setter runs, and the layout is already inflated above.
            mPresenter.loadShow(showId)
            // The preloaded title only serves as an accessibility label until the real title
            // arrives through setTitle.
            findViewById<View>(R.id.header).contentDescription = showTitlePreloaded
            toolbar.contentDescription = showTitlePreloaded
        }
        setSupportActionBar(toolbar)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            // Clearing the action bar title keeps the toolbar from drawing a title over the
            // header.
            it.title = null
        }
        // expands the collapsed show description
        val expander = object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<TextView>(R.id.description).maxLines = Int.MAX_VALUE
                // The link hides itself once the full text shows, since there is nothing left to
                // expand.
                v.setDisplaying(false)
            }
        }
        findViewById<View>(R.id.read_more).setOnClickListener(expander)

        // On screens narrower than 350 dp the season picker label is swapped for a shorter string
        // so it fits.
        if (UiUtils.px2dp(Ctx.res().displayMetrics.widthPixels) < 350)
            (findViewById<FrameLayout>(R.id.season_select).getChildAt(0) as TextView)
                .setText(R.string.pbs__show_activity_select_season_short)
    }

    override fun setTitle(cs: String) {
        mShowTitle = cs
        Ui.setText(findViewById<View>(R.id.show), R.id.title, cs)
    }

    override fun setDescription(cs: CharSequence) {
        // FROM_HTML_MODE_COMPACT needs API 24; older devices fall back to the one-argument form.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(cs.toString(), Html.FROM_HTML_MODE_COMPACT)
        else
            Html.fromHtml(cs.toString())
        Ui.setText(findViewById<View>(R.id.show), R.id.description, spanned)
    }

    override fun setHeader(info: ViewInfo) {
        // A header without an id has nowhere to navigate, so the click handler, overlay and info
        // block are all turned off together.
        val hasNavigationContent = info.id != null
        val frame = findViewById<View>(R.id.header_image_container)
        val vInfo = Ui.find(frame, R.id.info)
        frame.setOnClickListener(
            if (!hasNavigationContent) null
            else View.OnClickListener { mPresenter.selectAsset(info.id) }
        )
        frame.findViewById<View>(R.id.overlay).setDisplaying(hasNavigationContent)
        frame.findViewById<View>(R.id.passport).setVisibility(info.passport)
        vInfo.setDisplaying(hasNavigationContent)
        if (hasNavigationContent) {
            Ui.setText(vInfo, R.id.title, info.title)
            Ui.setText(vInfo, R.id.subtitle, info.subtitle)
        }
        // With no image the ImageView keeps whatever it already shows.
        info.image?.let { image ->
            val imageView = findViewById<ImageView>(R.id.image)
            val imageUrl = resizerUriForHeader(image)
            ImageLoader.getInstance().displayImage(imageUrl, imageView)
        }
    }

    override fun setLinks(links: List<Link>, showName: String) {
        findViewById<View>(R.id.stay_connected).run {
            val container = Ui.find(this, R.id.stay_connected_links) as ViewGroup
            // The section is hidden for an empty list but its title and container are still reset.
            setDisplaying(links.isNotEmpty())
            Ui.setText(this, R.id.stay_connected_title, Ui.fromHtml(getString(R.string.stay_connected_1s, showName)))
            // Clearing first keeps repeated calls from stacking duplicate buttons.
            container.removeAllViews()
            links.forEach { container.addView(this@ShowActivity.createLinkButton(it, container)) }
        }
    }

    override fun setSeasons(seasons: List<ViewInfo>, seasonIndex: Int) {
        // With no seasons, the picker, title and control block are all hidden.
        if (seasons.isEmpty()) {
            findViewById<View>(R.id.season_select).setDisplaying(false)
            findViewById<View>(R.id.season_title).setDisplaying(false)
            findViewById<View>(R.id.seasons_control).setDisplaying(false)
        } else
            showSeasonsControls(seasons, seasonIndex)
    }

    /**
     * seasonIndex must be a valid index into seasons, or the first line throws.
     */
    fun showSeasonsControls(seasons: List<ViewInfo>, seasonIndex: Int) {
        val selectedSeason = seasons[seasonIndex]
        val root = findViewById<View>(R.id.season_select)
        val seasonTitle = findViewById<TextView>(R.id.season_title)
        val seasonsControl = findViewById<View>(R.id.seasons_control)
        seasonsControl.setDisplaying(true)
        // The picker only appears with two or more seasons; a single season still shows its title.
        root.setVisibility(seasons.size > 1)
        seasonTitle.setDisplaying(true)

        val values = ArrayAdapter(this, android.R.layout.simple_list_item_1, seasons)
        val popup = AlertDialog.Builder(this)
            .setTitle(getString(R.string.pbs__show_activity_select_season))
            .setSingleChoiceItems(values, seasonIndex) { dialog, index ->
                val item = values.getItem(index)
                // Choosing the first entry reloads recent items for the show instead of selecting
                // a season by id; every other entry passes its own id.
                if (index == 0)
                    mPresenter.loadRecent(mShowId)
                else
                    mPresenter.selectSeason(item!!.id)
                // The label updates right away from the chosen item rather than waiting for the
                // presenter.
                seasonTitle.text = item!!.title
                dialog.dismiss()
            }.create()

        seasonTitle.text = selectedSeason.title

        // The dialog is built once per call and reused on each tap, keeping the adapter and the
        // checked index it was created with.
        root.setOnClickListener { popup.show() }
    }

    /**
     * EXTRAS and SHOW_EXTRAS land in different panels but share the same heading text; other
     * gallery values are ignored.
     */
    override fun connectGallery(gallery: ShowScreen.Gallery, infos: List<ViewInfo>, hasMore: Boolean) {
        when(gallery) {
            ShowScreen.Gallery.EPISODES -> populate(gallery, findViewById(R.id.episodes), getString(R.string.pbs__show_activity_episodes), infos, hasMore)
            ShowScreen.Gallery.EXTRAS -> populate(gallery, findViewById(R.id.clips), getString(R.string.pbs__show_activity_extras), infos, hasMore)
            ShowScreen.Gallery.SPECIALS -> populate(gallery, findViewById(R.id.specials), getString(R.string.pbs__show_activity_specials), infos, hasMore)
            ShowScreen.Gallery.SHOW_EXTRAS -> populate(gallery, findViewById(R.id.show_extras), getString(R.string.pbs__show_activity_extras), infos, hasMore)
            else -> Unit
        }
    }

    /**
     * Only valid for a panel that connectGallery has already filled, because refresh casts the
     * existing adapter.
     */
    override fun refreshGallery(gallery: ShowScreen.Gallery, hasMore: Boolean) {
        when(gallery) {
            ShowScreen.Gallery.EPISODES -> refresh(findViewById(R.id.episodes), hasMore)
            ShowScreen.Gallery.EXTRAS -> refresh(findViewById(R.id.clips), hasMore)
            ShowScreen.Gallery.SPECIALS -> refresh(findViewById(R.id.specials), hasMore)
            ShowScreen.Gallery.SHOW_EXTRAS -> refresh(findViewById(R.id.show_extras), hasMore)
            else -> Unit
        }
    }

    override fun gotoVideo(info: ViewInfo) {
        // The video value is two-sided: a right value is a playable path sent to the player, a
        // left value goes to the backup screen.
        val video = info.video!!
        if (video.isRight()) {
            // Ad index and layout are passed as explicit null entries beside the asset and show
            // identifiers.
            val metadata = mapOf(
                    "METADATA_KEY_AD_INDEX" to null,
                    "METADATA_KEY_AD_LAYOUT" to null,
                    "METADATA_KEY_PBS_ASSET_SLUG" to info.slug,
                    "METADATA_KEY_PBS_ASSET_TITLE" to info.title,
                    "METADATA_KEY_PBS_SHOW_SLUG" to info.showSlug,
                    "METADATA_KEY_PBS_SHOW_TITLE" to info.showTitle)
            // The labeled run lets videoPath and metadata name the Arguments properties directly,
            // without clashing with same-named outer members; the block returns the filled
            // Arguments.
            VideoPlayerActivity.Arguments().run arguments@{
                imageUrl = info.image
                description = info.description
                this@arguments.videoPath = info.video!!.getRight()
                videoTitle = info.title
                videoCollection = mShowTitle
                videoSubtitle = info.subtitle
                chapters = info.chapters
                shareUrl = info.webPage
                parentName = mShowTitle
                // Child security in the player is the inverse of the kids flag, so kids content
                // plays without the check.
                childSecurity = !mForKids
                adTagUri = info.adTagUrl
                this@arguments.metadata = metadata
                // Metrics are copied from the launch arguments, so a show opened without them
                // passes null through.
                metrics = this@ShowActivity.arguments.metrics
                this
            }.startWithPassportCheck(this@ShowActivity, info.passport)
        } else {
            PbsVideoBackupActivity.start(this, info.video!!.getLeft())
        }
    }

    override fun enableChildSecurity(enable: Boolean) {
        // The flag is stored before the check so a later gotoVideo sees the same value.
        mForKids = enable
        model.childSecurity.check(enable)
    }

    private fun createLinkButton(link: Link, root: ViewGroup): View {
        val view = LayoutInflater.from(this).inflate(R.layout.pbs__layout_stay_connected_btn, root, false) as ImageButton
        view.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url())))
        }
        when (link.profile()) {
            Link.Profile.facebook -> view.setImageResource(R.drawable.app_ic_facebook)
            Link.Profile.twitter -> view.setImageResource(R.drawable.app_ic_twitter)
            Link.Profile.instagram -> view.setImageResource(R.drawable.app_ic_instagram)
            Link.Profile.pinterest -> view.setImageResource(R.drawable.app_ic_pinterest)
            // Producer links pick between two icons depending on whether the URL contains
            // "pbskid".
            Link.Profile.producer -> view.setImageResource(if (link.url().contains("pbskid"))
                R.drawable.app_ic_pbskids
            else
                R.drawable.app_ic_pbs)
            Link.Profile.tumblr -> view.setImageResource(R.drawable.app_ic_tumblr)
            else -> view.setImageResource(R.drawable.menu_fullwebsite_icon)
        }
        return view
    }

    private fun populate(gallery: ShowScreen.Gallery, panel: View, title: CharSequence, infos: List<ViewInfo>, hasMore: Boolean) {
        val label = Ui.find(panel, R.id.title) as TextView
        val gridView = Ui.find(panel, R.id.grid) as RecyclerView
        // Empty galleries are hidden, but still get an adapter so a later refresh finds one.
        panel.setDisplaying(infos.isNotEmpty())
        label.text = title
        // A new adapter replaces any earlier one, dropping its list.
        gridView.adapter = GridAdapter(gallery, infos, hasMore)
        setupOnMoreLookup(hasMore, gridView)
    }

    private fun refresh(panel: View, hasMore: Boolean) {
        val gridView = Ui.find(panel, R.id.grid) as RecyclerView
        with(gridView.adapter as GridAdapter) {
            setHasMore(hasMore)
            // The item list is unchanged; only the trailing "load more" cell comes or goes, so a
            // full rebind is used.
            notifyDataSetChanged()
        }
        setupOnMoreLookup(hasMore, gridView)
    }

    /**
     * One listener instance serves all four grids; it reads the grid and its gallery from the
     * attached view each time it fires.
     */
    private val mOnMoreLookup : RecyclerView.OnChildAttachStateChangeListener = OnMoreLookup()

    private fun setupOnMoreLookup(hasMore: Boolean, gridView: RecyclerView) {
        // Removing first keeps the listener from being registered twice on the same grid.
        gridView.removeOnChildAttachStateChangeListener(mOnMoreLookup)
        if (hasMore) {
            gridView.addOnChildAttachStateChangeListener(mOnMoreLookup)
        }
    }

    private inner class OnMoreLookup : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Only the footer cell carries the VT_HAS_MORE tag, so ordinary thumbnails are
            // ignored.
            if (GridAdapter.VT_HAS_MORE == view.tag) {
                val gridView = view.parent as RecyclerView
                // Unregistering before loadMore makes one footer appearance request one page;
                // refresh re-registers it when the presenter says more remain.
                gridView.removeOnChildAttachStateChangeListener(this)
                (gridView.adapter as GridAdapter).gallery.also {
                    mPresenter.loadMore(it)
                }
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    @Parcelize
    data class Arguments(val showId: String, val showTitlePreloaded: String?, val metrics: MetricsBundle? = null) : Parcelable

    @Parcelize
    class MetricsBundle(val stationId: Int = 0, val stationName: String = "") : Parcelable {
        companion object {
            internal fun from(station: Station) = MetricsBundle(station.id, station.name)
            @JvmStatic
            fun create(stationId: Int, stationName: String) = MetricsBundle(stationId, stationName)
        }
    }

    private class GridAdapter(val gallery: ShowScreen.Gallery, private val mViewInfos: List<ViewInfo>, private var mHasMore: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                if (viewType == VT_DEFAULT) {
                    val view = View.inflate(parent.context, R.layout.pbs__item_clip, null)
                    ThmbHolder(view)
                } else {
                    val view = View.inflate(parent.context, R.layout.pbs__item_load_more, null)
                    view.tag = VT_HAS_MORE
                    object : RecyclerView.ViewHolder(view) {}
                }

        override fun getItemViewType(position: Int): Int {
            // The extra cell is always last. Example: 10 items with more to come give itemCount
            // 11, and position 10 is VT_HAS_MORE.
            return if (mHasMore && position == (itemCount - 1)) VT_HAS_MORE else VT_DEFAULT
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? ThmbHolder)?.updateWith(mViewInfos[position])
        }

        /**
         * Adds one slot for the footer while more pages remain.
         */
        override fun getItemCount() = mViewInfos.size + (if (mHasMore) 1 else 0)

        fun setHasMore(hasMore: Boolean) {
            mHasMore = hasMore
        }

        companion object {
            const val VT_DEFAULT = 0
            const val VT_HAS_MORE = 1
        }
    }

    /**
     * Binds one thumbnail and handles taps on the card and its menu button, talking back to the
     * activity through the view's context.
     */
    class ThmbHolder(itemView: View) : RecyclerView.ViewHolder(itemView), UpdatableWith<ViewInfo>, View.OnClickListener {
        val mTextView: TextView = Ui.find(itemView, R.id.text) as TextView
        val mImageView: ImageView = Ui.find(itemView, R.id.image) as ImageView
        val mText2View: TextView = Ui.find(itemView, R.id.text2) as TextView
        val mPassportIcon: ImageView = Ui.find(itemView, R.id.passport) as ImageView
        /**
         * Holds the bound item for the click and share handlers; those handlers rely on updateWith
         * having run first.
         */
        private var mInfo: ViewInfo? = null

        init {
            val menuView = itemView.findViewById<View>(R.id.menu)
            menuView.setOnClickListener(this)
            itemView.setOnClickListener(this)
            //increase menu button hit area
            val parentView = menuView.parent as View
            // Posted so layout has run and getHitRect returns real bounds; the rectangle is in the
            // parent's coordinates, as TouchDelegate expects.
            parentView.post {
                val hit = Rect()
                menuView.getHitRect(hit)
                // Grows each side by 20 dp: a 24 dp button becomes a 64 dp touch target.
                val d = Ui.dp2px(parentView.context, 20f)
                hit.top -= d
                hit.bottom += d
                hit.left -= d
                hit.right += d
                parentView.touchDelegate = TouchDelegate(hit, menuView)
            }
        }

        override fun updateWith(info: ViewInfo) {
            mInfo = info
            mTextView.text = info.title
            mText2View.text = info.subtitle
            val image = info.image
            // An empty image clears the ImageView so a recycled holder does not show the previous
            // item's picture.
            if (LangUtils.isNotEmpty(image)) {
                val imageUrl = resizerUriForThumb(image)
                ImageLoader.getInstance().displayImage(imageUrl, mImageView)
            } else {
                mImageView.setImageDrawable(null)
            }
            mPassportIcon.setVisibility(info.passport)
        }

        override fun onClick(v: View) {
            (v.context as? ShowActivity)?.also {
                when(v.id) {
                    R.id.image -> selectAsset(it)
                    R.id.menu -> showMenuPopup(v, it)
                    else -> selectAsset(it)
                }
            }
        }

        private fun selectAsset(showActivity: ShowActivity) {
            showActivity.mPresenter.selectAsset(mInfo!!.id)
        }

        private fun share(showActivity: ShowActivity) {
            // The caption template is filled, run through the HTML parser, and the plain text is
            // used as both subject and body.
            val text = Html.fromHtml(formatShareMessage(showActivity.mShowTitle, mInfo!!.title)).toString()
            showActivity.startActivity(
                    Intent.createChooser(
                            ShareUtils.createShareIntent(text, text, mInfo!!.webPage),
                            showActivity.getString(R.string.popup_share_title)))
        }

        private fun showMenuPopup(popupAnchor: View, showActivity: ShowActivity) {
            // The menu is inflated fresh on every tap; only the share item is handled and anything
            // else reports not consumed.
            PopupMenu(showActivity, popupAnchor).run {
                inflate(R.menu.pbs__show_gallery_item)
                setOnMenuItemClickListener {
                    when(it.itemId) {
                        R.id.menu_share -> { share(showActivity); true }
                        else -> false
                    }
                }
                show()
            }
        }

    }

    companion object {
        const val TAG = "ShowActivity"

        /**
         * JvmOverloads gives Java callers versions without the optional title and metrics.
         */
        @JvmStatic
        @JvmOverloads
        fun starter(
            showId: String,
            showTitlePreloaded: String? = null,
            metrics: MetricsBundle? = null
        ): Intent = pmaIntent(ShowActivity::class, Arguments(showId, showTitlePreloaded, metrics))

        /**
         * Thumbnail requests ask for 300 by 186; the header uses 640 by 360.
         */
        fun resizerUriForThumb(image: String): String =
            Resizer.createResizerUri(300, 186, 100, Resizer.ImageJustify.NONE, image, null)

        fun resizerUriForHeader(image: String): String =
            Resizer.createResizerUri(640, 360, 100, Resizer.ImageJustify.NONE, image, null)

        /**
         * Placeholders "%%Show" and "%%Episode" are swapped for the titles; both titles must be
         * non-null, and an empty result becomes null.
         */
        private fun formatShareMessage(showTitle: String?, episodeTitle: String?): String? =
            Strings.emptyToNull(
                Res.str(R.string.shareCaptionGeneric_onDemandVideo)
                    .replace("%%Show", showTitle!!)
                    .replace("%%Episode", episodeTitle!!))
    }
}
