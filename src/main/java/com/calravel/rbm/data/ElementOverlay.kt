/*
 * Describes an XML-mapped override for a displayed value: type names the element it targets, value
 * holds the replacement, and forceOverride decides whether value wins even over a present input.
 * Both resolve methods apply that rule. One works on strings; the other is generic, with a
 * caller-supplied missing-value test and a parser for value. NO_OVERLAY is a shared instance whose
 * string resolve passes input through unchanged.
 */
package com.calravel.rbm.data

import com.calravel.commons.serialization.SerializedName
import com.calravel.rbm.impl.ElementOverlayTypeConverter
import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert

@Root(name = "element-overlay", strict = false)
open class ElementOverlay : Serializable {

    @field:Element(name = "force-override", required = false)
    var forceOverride: Boolean = false

    @field:Element(name = "element-overlay-type", required = false)
    @field:Convert(ElementOverlayTypeConverter::class)
    var type: Type =
        Type.UNKNOWN

    @field:Element(name = "value", required = false)
    var value: String = ""

    val isTypeThumbnail: Boolean
        get() = isTypeOf(Type.THUMBNAIL)

    val isTypeSelectDisplayMethod: Boolean
        get() = isTypeOf(Type.SELECT_DISPLAY_METHOD)

    val isTypeSelectNavigation: Boolean
        get() = isTypeOf(Type.SELECT_NAVIGATION)

    /**
     * Without force, null or "" yields value and "abc" yields "abc"; with force, value is always
     * returned.
     */
    open fun resolve(input: String?): String? {
        return if (forceOverride || input.isNullOrEmpty()) value else input
    }

    fun <T> resolve(
        input: T,
        cancel: (T) -> Boolean = { it == null },
        parser: (String) -> T
    ): T {
        // The default cancel treats only null as missing, so an input of 0 without force is
        // returned as is and the parser is not called.
        return if (forceOverride || cancel(input)) {
            parser(value)
        } else {
            input
        }
    }

    private fun isTypeOf(type: Type): Boolean {
        return type == this.type
    }

    /**
     * Only the string resolve is overridden; the generic resolve is not open, so NO_OVERLAY still
     * parses its value when cancel is true.
     */
    private class EmptyOverlay : ElementOverlay() {
        override fun resolve(input: String?): String? {
            return input
        }
    }

    enum class Type {
        @SerializedName("Thumbnail")
        THUMBNAIL,

        @SerializedName("selectDisplayMethod")
        SELECT_DISPLAY_METHOD,

        @SerializedName("selectNavigation")
        SELECT_NAVIGATION,

        @SerializedName("mainDisplayFeature")
        MAIN_DISPLAY_FEATURE,

        @SerializedName("mainFilterCriteria")
        MAIN_FILTER_CRITERIA,

        @SerializedName("displayFeature")
        DISPLAY_FEATURE,

        @SerializedName("filterCriteria")
        FILTER_CRITERIA,

        @SerializedName("displayStyle")
        DISPLAY_STYLE,
        /**
         * Has no serialized name, unlike every other constant here.
         */
        UNKNOWN
    }

    companion object {
        private const val serialVersionUID = -4686100848716252015L

        /**
         * Shared single instance; its serialized fields keep their defaults unless a caller sets
         * them.
         */
        val NO_OVERLAY: ElementOverlay = EmptyOverlay()
    }
}
