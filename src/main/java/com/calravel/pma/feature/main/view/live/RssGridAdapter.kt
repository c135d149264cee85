/*
 * Shows a filtered list of segments in a RecyclerView grid, either as thumbnail tiles or as
 * news-river items, depending on the layout's display style. SegmentCategoryFilter holds the
 * visible list, and every position is read through getItem and getActualPosition, which wrap it
 * modulo the list size. An autoscrolling layout therefore reports Int.MAX_VALUE items and seems
 * endless. Binding a tile tags its thumbnail with a ThumbnailInfo naming the URL being fetched,
 * then asks the shared ImageLoader to load it; the loading listener acts only while that tag still
 * names the same URL. Ad entries whose internalId is 0 report impressions on bind and clicks on
 * tap, with a 1-based position.
 */
package com.calravel.pma.feature.main.view.live

import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.function.Consumer
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.calravel.App
import com.calravel.R
import com.calravel.commons.extension.androidx.core.getColorCompat
import com.calravel.commons.lang.LangUtils
import com.calravel.model.StationLayouts
import com.calravel.pma.core.navigation.handleSegmentClick
import com.calravel.pma.feature.main.view.NewsRiverItemAdapter
import com.calravel.pma.feature.main.view.NewsRiverItemView
import com.calravel.pma.feature.main.view.NewsRiverItemViewHolder
import com.calravel.pma.feature.main.view.SegmentCategoryFilter
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.calravel.rbm.data.VisualAd
import com.calravel.utils.LogUtils
import com.calravel.utils.StringUtils
import java.lang.reflect.Field
import java.util.regex.Pattern

private const val TAG = "RssGridAdapter"

class RssGridAdapter(
    private val context: Context,
    private val stationLayout: StationLayout,
    segments: List<SegmentShortInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * The filter owns the visible segment list, and item count, getItem and the tile factory all
     * read filter.filteredSegments, so filtering changes what every position maps to.
     */
    private val filter =
        SegmentCategoryFilter(this, segments)

    /**
     * A text overlay position of "none", in any case, hides both the title and the transparent
     * overlay on every tile.
     */
    private val textPositionNone: Boolean =
        "none".equals(stationLayout.textOverlayPosition, ignoreCase = true)


    private val showAudioIcon = context.resources.getBoolean(R.bool.showAudioIcon)

    /**
     * The resource flag is inverted here, so true means the overlay behind titles stays hidden
     * even when a title is shown.
     */
    private val hideTransparentOverlay =
        !context.resources.getBoolean(R.bool.showTransparentOverlay)

    private val onClickListener: View.OnClickListener =
        OnClickListener(stationLayout)

    private val displayImageOptions: DisplayImageOptions

    init {
        // noImageResId is a computed getter that scans drawables by reflection, so it is read once
        // here and reused for both the empty-URI image and the failure image.
        val noImageResId: Int = noImageResId
        // resetViewBeforeLoading clears a recycled thumbnail before its new image arrives, and
        // ARGB_4444 uses half the memory per pixel of ARGB_8888.
        displayImageOptions = DisplayImageOptions.Builder()
            .showImageForEmptyUri(noImageResId)
            .showImageOnFail(noImageResId)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.ARGB_4444)
            .build()
    }

    private val thumbnailsLoadingListener = ThumbnailsLoadingListener(context)

    /**
     * Endless scrolling needs all three conditions: for example, autoscrollDelay 3000, isFitWidth
     * false and touch accessibility off give true, while a delay of 0 gives false.
     */
    private val infinite: Boolean =
        (stationLayout.autoscrollDelay > 0
                && !stationLayout.isFitWidth
                && !App.isAccessibilityWithTouchEnabled())

    override fun getItemCount(): Int {
        val actualItemCount: Int = actualItemCount

        // An empty list reports 0 even in infinite mode, so getItem is never asked to take a
        // modulo by zero.
        return if (infinite && actualItemCount > 0) {
            Int.MAX_VALUE
        } else {
            actualItemCount
        }
    }

    private val actualItemCount: Int
        get() = filter.filteredSegments.size

    /**
     * Wraps any position into the list, so with 5 segments position 12 yields index 2. An empty
     * list would throw ArithmeticException here.
     */
    fun getItem(position: Int): SegmentShortInfo =
        filter.filteredSegments[position % filter.filteredSegments.size]

    /**
     * Every position gets the same type, taken from the layout's display style: 1 for news-river
     * sizes and 0 for thumbnail tiles. onCreateViewHolder accepts only these two values.
     */
    override fun getItemViewType(position: Int): Int {
        val displayStyle =
            stationLayout.displayStyle.displayStyle
        return if (displayStyle.size.isForNewsRiver) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> return RssItemViewHolder(createRssItemView(), stationLayout)
            1 -> return NewsRiverItemViewHolder(createNewsRiverItemView()).apply {
                itemView.setOnClickListener(onClickListener)
            }
            else -> error("Unknown view type")
        }
    }

    private fun createNewsRiverItemView(): NewsRiverItemView {
        return NewsRiverItemAdapter.Companion.createNewsRiverItemView(
            context,
            NewsRiverItemAdapter.Companion.evaluateStyleSimple(stationLayout.displayStyle.displayStyle),
            stationLayout.displayStyle
                .displayStyle
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RssItemViewHolder -> onBindViewHolderRss(holder, position)
            is NewsRiverItemViewHolder -> {
                holder.bind(getItem(position), null, displayImageOptions, false)
                // A new listener replaces the one set at creation on every bind. Both carry the
                // same stationLayout, so a tap behaves the same either way.
                holder.itemView.setOnClickListener(OnClickListener(stationLayout))
            }
        }
    }

    private fun onBindViewHolderRss(holder: RssItemViewHolder, position: Int) {
        val segment: SegmentShortInfo = getItem(position)

        holder.segmentShortInfo = segment

        val categoryTextView: TextView? = holder.categoryTextView
        if (categoryTextView != null) {
            if (stationLayout.isShowCategoryName) {
                categoryTextView.visibility = View.VISIBLE
                // Category HTML is rendered as styled text, and a null category clears the text so
                // a recycled tile does not keep the previous segment's label.
                if (segment.category != null) categoryTextView.text =
                    Html.fromHtml(segment.category)
                else categoryTextView.text = ""
            } else {
                categoryTextView.visibility = View.GONE
            }
        }
        // For video segments the stream icon is hidden here, but the audio-based stream-icon
        // visibility set further down overrides this.
        if (segment.hasVideo) {
            holder.playIconImageView.visibility = View.VISIBLE
            holder.streamIconImageView.visibility = View.GONE
        } else {
            holder.playIconImageView.visibility = View.GONE
        }

        val noTitle = StringUtils.isBlank(segment.title)
        val hideTitle = noTitle || textPositionNone

        // A blank title clears the accessibility description but leaves the old text in
        // titleTextView. The view is only made INVISIBLE, which keeps its space in the layout.
        if (noTitle) {
            holder.itemView.contentDescription = null
        } else {
            val title: Spanned = Html.fromHtml(segment.title)
            holder.titleTextView.text = title
            holder.itemView.contentDescription = title
        }

        holder.titleTextView.visibility = if (hideTitle) View.INVISIBLE else View.VISIBLE
        holder.overlayImageView.visibility =
            if (hideTransparentOverlay || hideTitle) View.INVISIBLE else View.VISIBLE

        segment.generateNextDfpUid()

        val imageUrl = segment.imageUrl

        val showStreamIcon = showAudioIcon && segment.hasAudio

        holder.streamIconImageView.visibility = if (showStreamIcon) View.VISIBLE else View.GONE
        LogUtils.d(TAG, "segment: ${segment.title} image:$imageUrl")

        // The tag is updated before the load starts so that ThumbnailsLoadingListener.check treats
        // this URL as current and ignores callbacks still arriving for an older URL on a recycled
        // view.
        ThumbnailInfo.getFrom(holder).updateBy(imageUrl, holder, segment)

        ImageLoader.getInstance().displayImage(
            imageUrl,
            holder.thumbnailView,
            displayImageOptions,
            thumbnailsLoadingListener
        )

        val actualPosition: Int = getActualPosition(position)
        holder.actualPosition = actualPosition
        // The impression fires on every bind, including rebinds of the same item. In an endless
        // grid it reports the wrapped index, so the same slot repeats each cycle.
        if (segment.internalId == 0L && segment is VisualAd.AdShortInfo) {
            App.ctx()!!.metrics().analytics().underwritingImpression(
                createMetricsParams(segment, StationLayouts.getNameForAnalytic(stationLayout), actualPosition)
            )
        }
    }

    /**
     * @return actual item [position] if no infinite scrolling was applied (when [infinite] is false),
     * applies [modulo operator][item position % total number of rss feed entries] when [infinite] is true
     */
    internal fun getActualPosition(position: Int): Int {
        return if (infinite) {
            position % filter.filteredSegments.size
        } else {
            position
        }
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * The no_image names and a ratio function for each are passed to the layout's aspect ratio's
     * closestTo, and the first name it returns is resolved to a drawable id. With no candidate,
     * the generic no_image drawable is used.
     */
    private val noImageResId: Int
        get() {
            val aspectRatio: StationLayoutDisplayStyle.AspectRatio =
                stationLayout.displayStyle.displayStyle.aspectRatio
            val resNames: List<String> = allNoImageResNames
            val res =
                aspectRatio.closestTo(resNames) { resName: String ->
                    evalDeclaredAspectRatio(
                        resName
                    )
                }.firstOrNull()
            if (res != null) {
                return context.resources.getIdentifier(res, "drawable", context.packageName)
            } else {
                return R.drawable.no_image
            }
        }

    /**
     * @return resource names that start with "no_image" and have either no suffix or a
     * "_WxH" suffix, e.g. ["no_image", "no_image_16x9", "no_image_4x3"]
     */
    private val allNoImageResNames: List<String>
        get() {
            // Reads every static field of the generated R.drawable class by reflection and turns
            // each int id into its entry name. This runs again each time the getter is read.
            return R.drawable::class.java.fields
                .mapNotNull { field -> readIntConst(field) }
                .filter { res -> res.startsWith("no_image") }
                .filter { res ->
                    val suffix = res.substring("no_image".length)
                    // For example, "no_image_16x9" leaves the suffix "_16x9", which matches, while
                    // "no_image_dark" leaves "_dark" and is dropped.
                    suffix.isEmpty() || Regex("_(\\d*?)x(\\d*)").matches(suffix)
                }
        }

    /**
     * Any failure, such as a non-int field or an id with no entry name, is logged as a warning and
     * yields null, so mapNotNull skips that field.
     */
    private fun readIntConst(field: Field): String? {
        return runCatching {
            val res: Int = field.getInt(null)
            context.resources.getResourceEntryName(res)
        }.onFailure { errorLogger("Can't read resource name").accept(it) }.getOrNull()
    }

    private fun createRssItemView(): RssItem =
        RssItem.create(context, stationLayout, filter.filteredSegments.size)

    /**
     * Finds the tapped item through the view's parent instead of holding a reference, so the
     * clicked view must be a direct child of a RecyclerView whose adapter is an RssGridAdapter;
     * otherwise the casts throw.
     */
    class OnClickListener(val stationLayout: StationLayout) : View.OnClickListener {

        override fun onClick(v: View) {
            val recyclerView = v.parent as RecyclerView
            val adapter = recyclerView.adapter as RssGridAdapter

            val childAdapterPosition: Int = recyclerView.getChildAdapterPosition(v)
            // A view that is being removed or rebound has no position yet: the tap is dropped.
            if (childAdapterPosition == RecyclerView.NO_POSITION) return
            val actualPosition: Int = adapter.getActualPosition(childAdapterPosition)

            // getItem wraps the raw adapter position by itself, and actualPosition is that same
            // wrapped index, used only for the analytics position.
            val segmentShortInfo: SegmentShortInfo = adapter.getItem(childAdapterPosition)
            if (segmentShortInfo.internalId == 0L && segmentShortInfo is VisualAd.AdShortInfo) {
                App.ctx()!!.metrics().analytics().underwritingClick(
                    createMetricsParams(
                        segmentShortInfo,
                        StationLayouts.getNameForAnalytic(stationLayout),
                        actualPosition
                    )
                )
            }
            handleSegmentClick(v.context, stationLayout, segmentShortInfo)
        }
    }

    /**
     * Gives thumbnail views a placeholder background color while an image loads and removes it
     * once loading completes.
     */
    class ThumbnailsLoadingListener(context: Context) : SimpleImageLoadingListener() {
        private val mImageLoadingBgColor: Int = context.resources.getColorCompat(
            R.color.image_loading_bg,
            null
        ) // cache color

        override fun onLoadingStarted(url: String?, view: View) {
            // Skips the callback when the view's ThumbnailInfo no longer names this URL, which
            // happens when a recycled view has already moved on to another image.
            if (!check(url, view)) return
            view.setBackgroundColor(mImageLoadingBgColor)
        }

        override fun onLoadingComplete(imageUri: String?, view: View, loadedImage: Bitmap?) {
            // Completion clears the background without the URL check that onLoadingStarted
            // applies.
            view.background = null
        }

        private fun check(url: String?, view: View?): Boolean {
            if (view == null) return false
            return LangUtils.equals(ThumbnailInfo.getFrom(view).url, url)
        }
    }

    /**
     * The holder implements View.OnClickListener by delegating to a new OnClickListener and
     * registers itself on the tile, so tapping a tile follows the same path as a news-river item.
     */
    class RssItemViewHolder(
        rssItem: RssItem,
        stationLayout: StationLayout
    ) : RecyclerView.ViewHolder(rssItem), View.OnClickListener by OnClickListener(stationLayout) {
        val playIconImageView: ImageView = rssItem.playIconImageView
        val titleTextView: TextView = rssItem.titleTextView
        val categoryTextView: TextView? = rssItem.categoryTextView
        val streamIconImageView: ImageView = rssItem.streamIconImageView
        val overlayImageView: View = rssItem.overlayImageView
        val thumbnailView: ImageView = rssItem.thumbnailImageView
        val mStationLayout: StationLayout = stationLayout
        var segmentShortInfo: SegmentShortInfo? = null
        var actualPosition = 0

        init {
            // The tag must hold a ThumbnailInfo before any bind or loading callback, because
            // ThumbnailInfo.getFrom casts the tag without checking it.
            thumbnailView.tag = ThumbnailInfo()
            rssItem.setOnClickListener(this)
        }
    }

    /**
     * Records the last requested URL and its holder and segment for one thumbnail view, and is
     * stored in that view's tag.
     */
    class ThumbnailInfo {
        var url: String? = null
        var holder: RssItemViewHolder? = null
        var info: SegmentShortInfo? = null
        fun updateBy(url: String?, holder: RssItemViewHolder?, info: SegmentShortInfo?): ThumbnailInfo {
            this.url = url
            this.holder = holder
            this.info = info
            return this
        }

        companion object {
            fun getFrom(h: RssItemViewHolder): ThumbnailInfo {
                return h.thumbnailView.tag as ThumbnailInfo
            }

            fun getFrom(view: View): ThumbnailInfo {
                return view.tag as ThumbnailInfo
            }
        }
    }

    companion object {
        /**
         * Parse errors are logged and give negative infinity instead of throwing, so one badly
         * named drawable cannot stop the image choice.
         */
        internal fun evalDeclaredAspectRatio(resName: String): Float {
            return runCatching { parseResName(resName) }
                .onFailure { errorLogger("Can't parse no_image name format").accept(it) }
                .getOrDefault(Float.NEGATIVE_INFINITY)
        }

        /**
         * Examples: "no_image" gives 1; "no_image_16x9" gives 16/9, about 1.78; "no_image_0x9"
         * gives positive infinity; "no_image_4x0" gives positive infinity through float division;
         * "no_image_x9" throws NumberFormatException on the empty width, which
         * evalDeclaredAspectRatio turns into negative infinity.
         */
        private fun parseResName(res: String): Float {
            val input = res.substring("no_image".length)
            if (input.isEmpty()) {
                return 1f
            }
            val matcher = Pattern.compile("_(\\d*?)x(\\d*)").matcher(input)
            return if (matcher.find()) {
                val width = matcher.group(1).toInt().toFloat()
                val height = matcher.group(2).toInt().toFloat()
                if (width == 0f) Float.POSITIVE_INFINITY else width / height
            } else {
                return Float.NEGATIVE_INFINITY
            }
        }

        internal fun errorLogger(msg: String): Consumer<Throwable> = Consumer {
            Log.w(TAG, msg, it)
        }

        /**
         * Analytics positions are 1-based, so actualPosition 0 is sent as "1".
         */
        internal fun createMetricsParams(
            shortInfo: VisualAd.AdShortInfo,
            from: String?,
            actualPosition: Int,
        ) = UnderwritingOpParams(
            shortInfo.extra,
            from,
            (actualPosition + 1).toString()
        )

    }
}
