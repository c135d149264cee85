package com.calravel.player

import android.net.Uri

/**
 * What is shown about an item: its title, subtitle, description, artwork, chapter starts (ms) and
 * duration (ms) where known.
 */
class SbtMediaInfo(
    val title: String? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val imageUri: Uri? = null,
    val chapters: LongArray? = null,
    val duration: Long? = null,
) {
    companion object {
        /**
         * Lets Java read it as a plain static field, SbtMediaInfo.EMPTY.
         */
        @JvmField
        val EMPTY = SbtMediaInfo()
    }
}
