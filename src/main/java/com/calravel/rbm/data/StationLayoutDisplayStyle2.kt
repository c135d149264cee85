/*
 * Wraps a serializable raw style string and lazily parses it into a StationLayoutDisplayStyle,
 * from which it derives flags and a pixel image size. Only the raw string is serialized; the
 * parsed form is rebuilt on first access after deserialization.
 */
package com.calravel.rbm.data

import com.calravel.rbm.data.StationLayoutDisplayStyle.AspectRatio
import com.calravel.rbm.data.StationLayoutDisplayStyle.RelativeSize
import java.io.Serializable

/**
 * TODO: This should be merged with {@link StationLayoutDisplayStyle}.
 */
class StationLayoutDisplayStyle2(var value: String? = null) :
    Serializable {

    /**
     * displayStyle fills this cache; reassigning value does not clear it.
     */
    @Transient
    private var parsedValue: StationLayoutDisplayStyle? = null

    val is4x3: Boolean get() = this.displayStyle.aspectRatio == AspectRatio.RATIO_4x3
    val isRect: Boolean get() = displayStyle.aspectRatio == AspectRatio.RECT
    val isFitWidth: Boolean get() = displayStyle.aspectRatio == AspectRatio.FIT_WIDTH

    val imageHeight: Int get() = when (displayStyle.size) {
        RelativeSize.SMALL -> 140
        RelativeSize.MEDIUM -> 196
        RelativeSize.LARGE -> 238
        else -> 196
    }

    /**
     * Height times the ratio, rounded up: "large4x3" gives 238 by 318 and "medRect" gives 196 by
     * 392. A style with no ratio gives a width of 0.
     */
    val imageWidth: Int get() = displayStyle.aspectRatio.applyToHeightSafe(imageHeight)

    /**
     * Tests the raw string, not the parsed style.
     */
    val isVisualSchedule: Boolean get() = "medVisualSchedule".equals(value, ignoreCase = true) || "largeVisualSchedule".equals(value, ignoreCase = true)

    val displayStyle: StationLayoutDisplayStyle get() {
        if (parsedValue == null) {
            // Any exception while parsing falls back to the UNKNOWN size and UNKNOWN ratio that
            // parsing null produces.
            parsedValue = try {
                StationLayoutDisplayStyle.parse(value)
            } catch (e: Throwable) {
                StationLayoutDisplayStyle.parse(null)
            }
        }
        return parsedValue!!
    }

    companion object {
        private const val serialVersionUID = -3284877327617272648L
    }
}
