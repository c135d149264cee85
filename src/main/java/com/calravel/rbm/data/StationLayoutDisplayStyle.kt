/*
 * Parses a layout style string such as "large16x9" into a relative size and an aspect ratio, and
 * provides ratio arithmetic for sizing images and picking best-matching items. The companion's
 * parse runs PATTERN over the raw string, then passes the size group to RelativeSize.parse and the
 * ratio group to AspectRatio.parse. Whatever is absent or unrecognised becomes UNKNOWN.
 * AspectRatio keeps integer width and height sides and derives widths, heights and a float ratio
 * from them. The Safe variants return 0 for entries whose divisor side is zero.
 */
package com.calravel.rbm.data

import com.google.common.base.Function
import com.google.common.collect.Ordering
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

@Deprecated("TODO: Merge into {@link StationLayoutDisplayStyle2} ")
@Suppress("LocalVariableName", "PrivatePropertyName")
class StationLayoutDisplayStyle(@JvmField val size: RelativeSize, @JvmField val aspectRatio: AspectRatio) {

    enum class RelativeSize {
        UNKNOWN,
        SMALL,
        MEDIUM,
        LARGE,
        RIVER_DEFAULT,
        RIVER_LEFT,
        RIVER_RIGHT;

        val isForNewsRiver: Boolean
            get() = this == RIVER_DEFAULT || this == RIVER_RIGHT || this == RIVER_LEFT

        companion object {
            fun parse(`val`: String?): RelativeSize {
                // Lowercasing makes the match ignore case, so "RiverRight" maps to RIVER_RIGHT;
                // null or any other text gives UNKNOWN.
                return if (`val` == null) UNKNOWN else when (`val`.lowercase(Locale.getDefault())) {
                    "small" -> SMALL
                    "med" -> MEDIUM
                    "large" -> LARGE
                    "river" -> RIVER_DEFAULT
                    "riverright" -> RIVER_RIGHT
                    "riverleft" -> RIVER_LEFT
                    else -> UNKNOWN
                }
            }
        }
    }

    enum class AspectRatio constructor(private val mW: Int, private val mH: Int) {
        /**
         * UNKNOWN overrides ratio() to negative infinity so closestTo can tell it apart from
         * FIT_WIDTH. FIT_WIDTH also has zero sides but gets positive infinity from ratio(width,
         * height).
         */
        UNKNOWN(0, 0) {
            override fun ratio(): Float = Float.NEGATIVE_INFINITY
        },
        RATIO_2x3(2, 3),
        BOX(1, 1),
        RATIO_4x3(4, 3),
        RATIO_3x2(3, 2),
        RATIO_16x9(16, 9),
        RECT(2, 1),
        FIT_WIDTH(0, 0);

        open fun ratio(): Float {
            return ratio(mW, mH)
        }

        fun widthByHeight(height: Float): Float {
            return mW * height / mH
        }

        fun widthByHeight(height: Int): Int  {
            // Rounds up: for 4x3 and height 238, 4*238/3 is 317.33, which gives 318.
            return Math.ceil(mW * height.toDouble() / mH).toInt()
        }

        /**
         * Works in the other direction, from width to height, returning 0 when the width side is
         * zero.
         */
        fun heightFromWidthSafe(width: Float): Float {
            return if (mW == 0) 0f else mH * width / mW
        }

        /**
         * UNKNOWN and FIT_WIDTH have a zero height side and return 0 here instead of reaching the
         * division.
         */
        fun applyToHeightSafe(height: Int): Int {
            return if (mH == 0) 0 else widthByHeight(height)
        }

        fun applyToHeightSafe(height: Float): Float {
            return if (mH == 0) 0f else height * mW / mH
        }

        /**
         * Returns every element for UNKNOWN and the single largest projection for FIT_WIDTH.
         * Otherwise it returns the elements that share the projected value of the one nearest this
         * ratio. An empty input gives an empty list.
         */
        fun <T : Any> closestTo(xs: Collection<T>, proj: Function<in T, Float>): Collection<T> {
            val ratio = ratio()
            return if (xs.isEmpty()) {
                listOf()
            } else if (ratio == Float.POSITIVE_INFINITY) {
                // Unbounded ratio: pick the element with the largest projected value
                val c = Comparator<T> { o1, o2 -> proj.apply(o1).compareTo(proj.apply(o2)) }
                listOf<T>(Collections.max(xs, c))
            } else if (ratio == Float.NEGATIVE_INFINITY) {
                Collections.unmodifiableCollection(xs)
            } else {
                // Sorts by distance from the target. With target 1.33 and projections 1.5, 1.0 and
                // 1.5, both 1.5 entries sort first, because 0.17 is below 0.33.
                val ordering = Ordering.natural<Float>().onResultOf(Function<T, Float> { input ->
                    val o = proj.apply(input)
                    Math.abs(ratio - o)
                })
                val sorted = ordering.immutableSortedCopy(xs)
                val minVal = proj.apply(sorted[0])
                val x = ArrayList<T>(xs.size)
                for (e in sorted) {
                    // Stops at the first projection that differs from the nearest one's, so only
                    // exact ties with it are kept.
                    if (minVal != proj.apply(e)) {
                        break
                    } else {
                        x.add(e)
                    }
                }
                x
            }
        }

        companion object {
            fun parse(`val`: String?): AspectRatio {
                if (`val` == null) return UNKNOWN

                // Unlike RelativeSize.parse, this comparison keeps case, so "box" returns UNKNOWN
                // even though PATTERN accepts it.
                return when (`val`) {
                    "2x3" -> RATIO_2x3
                    "Box" -> BOX
                    "4x3" -> RATIO_4x3
                    "3x2" -> RATIO_3x2
                    "16x9" -> RATIO_16x9
                    "Rect" -> RECT
                    "FitWidth" -> FIT_WIDTH
                    else -> UNKNOWN
                }
            }

            /**
             * A zero width yields positive infinity; otherwise the division is in floats, e.g. 16
             * and 9 give about 1.78.
             */
            fun ratio(width: Int, height: Int): Float {
                return if (width == 0) Float.POSITIVE_INFINITY else width.toFloat() / height
            }
        }
    }

    companion object {

        /**
         * The size prefix is required and the ratio suffix is optional. Trailing text is ignored,
         * so "large16x9Promo" yields the groups "large" and "16x9".
         */
        val PATTERN: Pattern = Pattern.compile(
            "(small|med|large|River(?:Right|Left)?)(Box|Rect|FitWidth|\\d+x\\d+)?.*",
            Pattern.CASE_INSENSITIVE
        )

        @JvmStatic fun parse(rawValue: String?): StationLayoutDisplayStyle {
            if (rawValue.isNullOrEmpty()) {
                return StationLayoutDisplayStyle(RelativeSize.UNKNOWN, AspectRatio.UNKNOWN)
            }
            val m = PATTERN.matcher(rawValue)
            // find() lets the match start anywhere in the string. A missing ratio group is null,
            // so it becomes UNKNOWN.
            return if (m.find()) {
                val size = RelativeSize.parse(m.group(1))
                val ratio = AspectRatio.parse(m.group(2))
                StationLayoutDisplayStyle(size, ratio)
            } else
                StationLayoutDisplayStyle(RelativeSize.UNKNOWN, AspectRatio.UNKNOWN)
        }
    }
}
