/*
 * Reads colors, strings and string arrays, first offering each id to overrideResource. A subclass
 * can return a non-null value there to substitute a resource. The base returns null, so every
 * lookup falls through to Resources.
 */
package com.calravel.pma.common.resource

import android.content.Context
import android.content.res.Resources
import androidx.annotation.AnyRes
import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.calravel.commons.extension.androidx.core.getColorCompat

open class ResourceReader(context: Context) {

    private val resources = context.resources


    fun getColor(@ColorRes id: Int): Int {
        return overrideResource<Int>(id) ?: getColorCompat(resources, id, null)
    }


    fun getString(@StringRes id: Int): String {
        return overrideResource<String>(id) ?: resources.getString(id)
    }


    fun getStringArray(@ArrayRes id: Int): Array<String> {
        return overrideResource<Array<String>>(id) ?: resources.getStringArray(id)
    }

    /**
     * The result is used as whatever type the calling getter expects.
     */
    protected open fun <T> overrideResource(@AnyRes id: Int): T? {
        return null
    }

    protected fun getResources(): Resources {
        return resources
    }
}
