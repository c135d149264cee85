/*
 * Reads a color resource through ResourcesCompat, from Resources with a given theme or from a
 * Context with its own theme.
 */
package com.calravel.commons.extension.androidx.core

import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

fun getColorCompat(resources: Resources, @ColorRes id: Int, theme: Resources.Theme?): Int =
    ResourcesCompat.getColor(resources, id, theme)

/**
 * JvmName keeps this extension apart from the top-level function above, which has the same JVM
 * signature.
 */
@JvmName("getColorCompatOf")
fun Resources.getColorCompat(@ColorRes id: Int, theme: Resources.Theme?): Int = getColorCompat(this, id, theme)

fun Context.getColorCompat(@ColorRes id: Int): Int = getColorCompat(resources, id, theme)
