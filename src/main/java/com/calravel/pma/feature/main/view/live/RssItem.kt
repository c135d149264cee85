/*
 * Builds one tile view for a station layout segment: it inflates a thumbnail container holding
 * title, category, play, stream and overlay views, then sizes and decorates them from the layout's
 * display style. The init block captures the child layout params and the corner radius, then runs
 * setupOutline, setupTitle and setupLayout in that order, because those steps read the values
 * captured first. Companion functions turn a display style into pixel sizes. Fit-width styles span
 * the screen minus side spacing, while fixed styles read a height dimension and derive the width
 * from the style's aspect ratio. The resolved size is kept in bgWidth and bgHeight for callers.
 */
package com.calravel.pma.feature.main.view.live

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.calravel.App
import com.calravel.R
import com.calravel.commons.android.app.Ctx
import com.calravel.commons.android.util.Ui
import com.calravel.databinding.ItemRssBoxBinding
import com.calravel.model.ScreenSize
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle.RelativeSize
import com.calravel.rbm.data.StationLayoutDisplayStyle2

import kotlin.math.sqrt

class RssItem(context: Context, stationLayout: StationLayout, private val count: Int) : LinearLayout(context) {
    private val vb: ItemRssBoxBinding = ItemRssBoxBinding.inflate(LayoutInflater.from(context), this)
    val categoryTextView: TextView = vb.categoryTextView
    val titleTextView: TextView = vb.title
    val playIconImageView: ImageView = vb.playIconImageView
    val streamIconImageView: ImageView = vb.streamIconImageView
    val thumbnailImageView: ImageView = vb.thumbImageView
    val overlayImageView: ImageView = vb.overlayImageView
    /**
     * Captured in init from the inflated views and changed by setupLayout; the title params are
     * assigned back to titleTextView at the end of setupLayout so the added rules are applied.
     */
    private val titleTextViewLayoutParams: RelativeLayout.LayoutParams?
    private val playIconImageViewLayoutParams: RelativeLayout.LayoutParams?
    private val streamIconImageViewLayoutParams: RelativeLayout.LayoutParams
    private val stationLayout: StationLayout
    /**
     * Read once in init from a dimension chosen by the display style's value; a value of zero or
     * less turns off both the rounded outline and the title inset.
     */
    private val outlineCornerRadius: Float
    /**
     * Set by setupLayout to the resolved thumbnail size; the zero initializer runs before the init
     * block, so it does not overwrite those values.
     */
    private var bgHeight = 0
    private var bgWidth = 0

    private fun setupOutline() {
        vb.thumbnailContainer.setBackgroundRoundRectOutline(outlineCornerRadius)
    }

    private fun setupTitle() {
        val res = context.resources
        val tv = TypedValue()
        res.getValue(R.dimen.stationLayoutSegmentTitleShadowRadius, tv, true)
        val r = tv.float
        res.getValue(R.dimen.stationLayoutSegmentTitleShadowX, tv, true)
        val dx = tv.float
        res.getValue(R.dimen.stationLayoutSegmentTitleShadowY, tv, true)
        val dy = tv.float
        val shadowColor = res.getColor(R.color.station_layout_title_text_shadow)
        titleTextView.setShadowLayer(r, dx, dy, shadowColor)
        // A bool resource chooses between centred and left-aligned title text, so the alignment
        // can differ per resource configuration.
        if (res.getBoolean(R.bool.stationLayoutSegmentTextCenter)) {
            titleTextView.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            titleTextView.gravity = Gravity.LEFT
        }
        // The remaining steps push the padded title clear of the rounded bottom-left corner; they
        // are skipped when there is no rounding or when the padding already reaches past the arc's
        // centre.
        if (outlineCornerRadius <= 0) return
        val left = titleTextView.paddingLeft
        val bottom = titleTextView.paddingBottom
        val toCentreX = outlineCornerRadius - left
        val toCentreY = outlineCornerRadius - bottom
        if (toCentreX < 0 || toCentreY < 0) return
        // Distance from the padded text corner to the arc's centre, minus the radius, is how far
        // that corner sits outside the arc. With radius 20, left 8 and bottom 8, toCentreX =
        // toCentreY = 12, the hypotenuse is about 16.97, so hypo is negative and no inset is added.
        val hypo = hypotenuse(toCentreX, toCentreY) - outlineCornerRadius
        if (hypo < 0) return
        val gap = (res.displayMetrics.density * 3).toInt()
        // Dividing the diagonal overshoot by about the square root of two splits it into equal x
        // and y insets. With radius 40 and padding 8, toCentre is 32, the hypotenuse is about
        // 45.25, hypo is about 5.25 and inset is 3; at density 2 the gap is 6, so the left padding
        // becomes 17 and the bottom padding 11.
        val inset = (hypo / 1.41f).toInt()
        titleTextView.setPadding(left + inset + gap, titleTextView.paddingTop, titleTextView.paddingRight, bottom + inset)
    }

    private fun hypotenuse(a: Float, b: Float): Float {
        return sqrt((a * a + b * b).toDouble()).toFloat()
    }

    /**
     * Resolves the tile size from the display style and writes it into the thumbnail container's
     * params and into bgWidth and bgHeight. It then places the title and icons according to
     * textOverlayPosition.
     */
    private fun setupLayout() {
        val displayStyle = stationLayout.displayStyle
        val screenWidthPx = Ui.getDisplayWidthPixels(context)
        val newWidth = resolveWidth(context, stationLayout, screenWidthPx, count)
        val newHeight = resolveHeight(stationLayout, screenWidthPx)
        bgWidth = newWidth
        bgHeight = newHeight
        vb.thumbnailContainer.layoutParams.width = newWidth
        vb.thumbnailContainer.layoutParams.height = newHeight
        // Small rect tiles limit the title to half the tile width.
        if (displayStyle.isRect && displayStyle.displayStyle!!.size === RelativeSize.SMALL) {
            titleTextViewLayoutParams!!.width = newWidth / 2
        }
        // The comparison ignores case; a value other than top, bottom or none adds no rules and
        // leaves the title visible with its inflated placement.
        if (stationLayout.textOverlayPosition.equals("top", true)) {
            // With the title at the top, the play icon sits below it and the stream icon moves to
            // the opposite, bottom-right corner.
            playIconImageViewLayoutParams!!.addRule(RelativeLayout.BELOW, R.id.title)
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            titleTextViewLayoutParams!!.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        } else if (stationLayout.textOverlayPosition.equals("bottom", true)) {
            // Mirror of the top case: the play icon sits above a bottom title and the stream icon
            // goes top-right.
            playIconImageViewLayoutParams!!.addRule(RelativeLayout.ABOVE, R.id.title)
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            titleTextViewLayoutParams!!.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else if (stationLayout.textOverlayPosition.equals("none", true)) {
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            streamIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // With no text overlay the title is hidden and the play icon gets no positioning rule.
            titleTextView.visibility = GONE
        }
        thumbnailImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        titleTextView.layoutParams = titleTextViewLayoutParams
    }

    fun getBgHeight(): Int {
        return bgHeight
    }

    fun setBgHeight(bgHeight: Int) {
        this.bgHeight = bgHeight
    }

    fun getBgWidth(): Int {
        return bgWidth
    }

    fun setBgWidth(bgWidth: Int) {
        this.bgWidth = bgWidth
    }

    companion object {
        private const val TAG = "RssItem"
        const val ITEM_SPACING_DP = 10f
        fun create(
            context: Context,
            stationLayout: StationLayout,
            count: Int,

            ): RssItem {
            return RssItem(context, stationLayout, count)
        }


        /**
         * Gives the view a rounded-rectangle background and clips its content to that outline; a
         * radius of zero or less leaves the view unchanged. All eight radii are equal, so each of
         * the four corners gets the same x and y radius; a null color keeps the paint's default
         * color.
         */
        fun View.setBackgroundRoundRectOutline(radius: Float, color: Int? = null) {
            if (radius <= 0) return
            val radii = FloatArray(8) { radius }
            this.background = ShapeDrawable(RoundRectShape(radii, null, null)).apply {
                color?.let { paint.color = it }
            }
            this.clipToOutline = true
        }


        /**
         * Maps a display-style value to its corner-radius dimension in pixels; null or an unlisted
         * value uses the generic radius. The medium 3x2 key is spelled medium3x2, while the other
         * medium keys use med, the same as in heightForNormalAspectRatio.
         */
        fun getOutlineCornerRadiusFromRes(res: Resources, itemDisplayStyle: String?): Float {
            val id: Int
            id = when (itemDisplayStyle) {
                "smallBox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallBox
                "small4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmall4x3
                "smallRect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallRect
                "small16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmall16x9
                "small3x2" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmall3x2
                "medBox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumBox
                "med4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMedium4x3
                "medRect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumRect
                "med16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMedium16x9
                "medium3x2" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMedium3x2
                "largeBox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeBox
                "large4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLarge4x3
                "largeRect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeRect
                "large16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLarge16x9
                "large3x2" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLarge3x2
                "smallFitWidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallFitWidth
                "medFitWidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumFitWidth
                "largeFitWidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeFitWidth
                else -> R.dimen.stationLayoutSegmentOutlineCornerRadius
            }
            return res.getDimension(id)
        }

        /**
         * Fit-width styles derive the height from the screen width and a screen size class. The
         * class comes from the layout's screenSize text when present, and from the system value
         * when that text is null or empty. Other styles use a fixed dimension. The fractional
         * pixel result is truncated by toInt.
         */
        fun resolveHeight(stationLayout: StationLayout, screenWidthPx: Int): Int {
            val displayStyle = stationLayout.displayStyle
            val newHeight: Float = if (displayStyle.isFitWidth) {
                val screenSizeJSON = stationLayout.screenSize
                val screenSize = if (screenSizeJSON == null || screenSizeJSON.isEmpty())
                    ScreenSize.getSystemValue(App.ctx())
                else
                    ScreenSize.parse(screenSizeJSON)
                resolveHeightForFitWidthStyle(displayStyle, screenSize, screenWidthPx)
            } else {
                resolveHeightForFixedSize(displayStyle)
            }

            return newHeight.toInt()
        }

        /**
         * Fit-width tiles take the full screen width less ITEM_SPACING_DP, converted to pixels, on
         * each side. If that spacing converts to 30 px, a 1080 px screen gives a width of 1020.
         */
        private fun resolveWidth(
            context: Context?,
            stationLayout: StationLayout,
            screenWidthPx: Int,
            count: Int,
        ): Int {
            val spacing = Ui.dp2px(context, ITEM_SPACING_DP)
            val newWidth: Float
            val displayStyle = stationLayout.displayStyle
            if (displayStyle.isFitWidth) {
                newWidth = (screenWidthPx - spacing * 2).toFloat()
            } else {
                // width = height * aspect_ratio
                newWidth =
                    resolveWidthForFixedSize(displayStyle)
            }
            return newWidth.toInt()
        }

        /**
         * The width for fixed styles is the fixed height scaled by the style's aspect ratio; the
         * style must carry an aspect ratio, or the !! throws.
         */
        fun resolveWidthForFixedSize(displayStyle: StationLayoutDisplayStyle2): Float {
            val height = resolveHeightForFixedSize(displayStyle)
            return displayStyle.displayStyle?.aspectRatio!!.applyToHeightSafe(height)
        }

        /**
         * Portrait styles have no height dimension of their own. Their suffix is swapped for the
         * landscape one, so small2x3 becomes small3x2 and med1x2 becomes medRect. The landscape
         * height is then read and passed to the portrait aspect ratio's heightFromWidthSafe, which
         * treats it as the portrait tile's width.
         */
        private fun resolveHeightForFixedSize(displayStyle: StationLayoutDisplayStyle2): Float {
            val res = Ctx.res()
            val aspectRatio = displayStyle.displayStyle?.aspectRatio
            var style = displayStyle.value ?: ""

            // Handle portrait aspect ratios (2:3, 9:16, 3:4, 1:2) by converting to landscape
            return if (style.endsWith("2x3") || style.endsWith("9x16") || style.endsWith("3x4") || style.endsWith("1x2")) {
                // Get the equivalent landscape style
                val landscapeStyle = style
                    .replace("2x3", "3x2")
                    .replace("9x16", "16x9")
                    .replace("3x4", "4x3")
                    .replace("1x2", "Rect")

                val landscapeDisplayStyle = StationLayoutDisplayStyle2(landscapeStyle)
                val landscapeHeight = heightForNormalAspectRatio(landscapeDisplayStyle, res!!)

                // Convert back to portrait height
                aspectRatio!!.heightFromWidthSafe(landscapeHeight)
            } else {
                // Standard aspect ratios - use existing logic
                heightForNormalAspectRatio(displayStyle, res!!)
            }
        }

        /**
         * Looks up the pixel height for a landscape or square style. Fit-width values reuse the
         * box sizes, and any other value gets the medium rect height.
         */
        private fun heightForNormalAspectRatio(
            displayStyle: StationLayoutDisplayStyle2,
            res: Resources
        ): Float {
            return when (displayStyle.value) {
                "smallBox" -> res.getDimension(R.dimen.small_box_size)
                "small4x3" -> res.getDimension(R.dimen.small_4x3_height)
                "smallRect" -> res.getDimension(R.dimen.small_rect_height)
                "small16x9" -> res.getDimension(R.dimen.small_16x9_height)
                "small3x2" -> res.getDimension(R.dimen.small_3x2_height)
                "medBox" -> res.getDimension(R.dimen.medium_box_size)
                "med4x3" -> res.getDimension(R.dimen.medium_4x3_height)
                "medRect" -> res.getDimension(R.dimen.medium_rect_height)
                "med16x9" -> res.getDimension(R.dimen.medium_16x9_height)
                "medium3x2" -> res.getDimension(R.dimen.medium_3x2_height)
                "largeBox" -> res.getDimension(R.dimen.big_box_size)
                "large4x3" -> res.getDimension(R.dimen.big_4x3_height)
                "largeRect" -> res.getDimension(R.dimen.big_rect_height)
                "large16x9" -> res.getDimension(R.dimen.big_16x9_height)
                "large3x2" -> res.getDimension(R.dimen.big_3x2_height)
                "smallFitWidth" -> res.getDimension(R.dimen.small_box_size)
                "medFitWidth" -> res.getDimension(R.dimen.medium_box_size)
                "largeFitWidth" -> res.getDimension(R.dimen.big_box_size)
                else -> res.getDimension(R.dimen.medium_rect_height)
            }
        }

        /**
         * The height is the usable width divided by the ratio of relativeWidth to relativeHeight.
         * For a MEDIUM screen and MEDIUM size the ratio is 1024 / 150, about 6.83, so 1020 px of
         * usable width gives a height of about 149 px. The require throws IllegalArgumentException
         * for styles that are not fit-width.
         */
        private fun resolveHeightForFitWidthStyle(
            displayStyle: StationLayoutDisplayStyle2,
            screenSize: ScreenSize,
            screenWidthPx: Int,
        ): Float {
            require(displayStyle.isFitWidth) { "Display style should be any of FitWidth" }
            // aspect_ratio = width / height
            val aspectRatio = getFitWidthAspectRatio(displayStyle, screenSize)
            val padding = ITEM_SPACING_DP
            val newHeight = (screenWidthPx - Ui.dp2px(
                App.ctx(),
                2 * padding
            )) / aspectRatio
            return newHeight
        }

        private fun getFitWidthAspectRatio(
            displayStyle: StationLayoutDisplayStyle2,
            screenSize: ScreenSize
        ): Float {
            return relativeWidth(screenSize) / relativeHeight(displayStyle)
        }

        /**
         * Reference widths per screen size class; the when needs no else branch because it covers
         * every ScreenSize value.
         */
        private fun relativeWidth(screenSize: ScreenSize): Float {
            return when (screenSize) {
                ScreenSize.SMALL -> 640f
                ScreenSize.MEDIUM -> 1024f
                ScreenSize.LARGE -> 1536f
                ScreenSize.XLARGE -> 2048f
            }
        }

        /**
         * Larger relative sizes give a taller reference height, hence a smaller ratio and a taller
         * tile; an unknown size logs a warning and is treated as small.
         */
        private fun relativeHeight(displayStyle: StationLayoutDisplayStyle2): Float {
            val relativeSize = displayStyle.displayStyle!!.size
            val relativeHeight: Float
            when (relativeSize) {
                RelativeSize.SMALL -> relativeHeight = 100f
                RelativeSize.MEDIUM -> relativeHeight = 150f
                RelativeSize.LARGE -> relativeHeight = 200f
                else -> {
                    relativeHeight = 100f
                    Log.w(TAG, "Unknown display-style.size: $relativeSize")
                }
            }
            return relativeHeight
        }

        private fun resolveWidthForFitWidthStyle(
            screenWidthPx: Int,
            n: Int,
            padding: Int
        ): Float {
            return screenWidthPx - ((n + 1) * padding).toFloat() / n
        }
    }

    /**
     * Runs after every property initializer above, so vb and the view fields already exist. The
     * params and the corner radius must be assigned before the setup calls, which read them.
     */
    init {
        titleTextViewLayoutParams = vb.title.layoutParams as RelativeLayout.LayoutParams
        playIconImageViewLayoutParams = vb.playIconImageView.layoutParams as RelativeLayout.LayoutParams
        streamIconImageViewLayoutParams = vb.streamIconImageView.layoutParams as RelativeLayout.LayoutParams
        this.stationLayout = stationLayout
        outlineCornerRadius = getOutlineCornerRadiusFromRes(resources, stationLayout.displayStyle.value)

        // Setup the layout
        gravity = Gravity.CENTER
        orientation = VERTICAL

        setupOutline()
        setupTitle()
        setupLayout()
    }
}
