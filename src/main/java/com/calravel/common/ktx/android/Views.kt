package com.calravel.common.ktx.android

import android.view.View

/** Shows the view, or takes it out of the layout (GONE). */
fun View.setDisplaying(displaying: Boolean) {
    // GONE frees the view's space. setVisibility below keeps it with INVISIBLE.
    visibility = if (displaying) View.VISIBLE else View.GONE
}

/** Shows the view, or hides it keeping its place (INVISIBLE). */
fun View.setVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}
