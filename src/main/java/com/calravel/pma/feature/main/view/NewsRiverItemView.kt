/*
 * The init block builds the whole layout from the style and the aspect ratio; the setters
 * afterwards only fill in content. A NO_THUMB card never attaches its image view, so setImage
 * skips loading for it.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.view.isVisible
import com.calravel.R
import com.calravel.commons.android.util.Ui
import com.calravel.commons.extension.androidx.core.getColorCompat
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * A news-river card: a title, a summary and an audio mark beside (LEFT, DEFAULT), after (RIGHT) or
 * under (LARGE_THUMB) the story's image, or with no image (NO_THUMB). The image keeps the layout's
 * aspect ratio (4:3 when it has none).
 */
class NewsRiverItemView(
    context: Context,
    private val style: Style,
    aspectRatio: StationLayoutDisplayStyle.AspectRatio
) : LinearLayout(context) {

    /**
     * LARGE_THUMB is the only style whose isListItem is false.
     */
    enum class Style(val isListItem: Boolean) {
        DEFAULT(true), LEFT(true), RIGHT(true), NO_THUMB(true), LARGE_THUMB(false)
    }

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = TextView(context).apply { textSize = 16f }
    private val text = TextView(context).apply { textSize = 13f; maxLines = 3 }
    private val audioIcon = ImageView(context).apply { setImageResource(R.drawable.ic_rss_audio) }

    init {
        val pad = Ui.dp2px(context, 8f)
        setPadding(pad, pad, pad, pad)
        orientation = if (style == Style.LARGE_THUMB) VERTICAL else HORIZONTAL
        // LARGE_THUMB spans the display width minus both paddings; every other style uses a fixed
        // 96dp width.
        val imageWidth = if (style == Style.LARGE_THUMB) Ui.getDisplayWidthPixels(context) - 2 * pad else Ui.dp2px(context, 96f)
        // If the ratio gives no positive height, 4:3 is used: a 192px width gives 192 * 3 / 4 =
        // 144px.
        val imageHeight = aspectRatio.heightFromWidthSafe(imageWidth.toFloat()).toInt().takeIf { it > 0 } ?: (imageWidth * 3 / 4)
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(pad, 0, pad, 0)
            addView(title)
            addView(text)
            addView(audioIcon, Ui.dp2px(context, 16f), Ui.dp2px(context, 16f))
        }
        gravity = Gravity.CENTER_VERTICAL
        // For RIGHT the texts are added before the image, so the image sits after them.
        if (style == Style.RIGHT) addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        if (style != Style.NO_THUMB) addView(image, imageWidth, imageHeight)
        // LARGE_THUMB texts fill the width under the image. In the other styles, a zero width with
        // weight 1 makes the texts take the space the image leaves.
        if (style != Style.RIGHT) addView(texts, if (style == Style.LARGE_THUMB) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) else LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitle(value: String?) {
        title.text = value
    }

    fun setImage(url: String?, options: DisplayImageOptions?) {
        if (style != Style.NO_THUMB) ImageLoader.getInstance().displayImage(url, image, options)
    }

    fun setText(value: CharSequence?) {
        text.text = value
        // Hiding an empty summary closes up its space under the title.
        text.isVisible = !value.isNullOrEmpty()
    }

    fun setDisplayAudioIcon(display: Boolean) {
        audioIcon.isVisible = display
    }

    fun setTitleColor(@ColorRes color: Int) {
        title.setTextColor(context.getColorCompat(color))
    }

    fun setTextColor(@ColorRes color: Int) {
        text.setTextColor(context.getColorCompat(color))
    }
}
