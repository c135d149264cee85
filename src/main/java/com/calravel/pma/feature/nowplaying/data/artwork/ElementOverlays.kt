package com.calravel.pma.feature.nowplaying.data.artwork

import com.calravel.rbm.data.ElementOverlay

/** The overlay's image, used when the search finds no artwork. */
internal fun defaultUrl(overlay: ElementOverlay): String = overlay.value

/** True when the overlay's image replaces artwork search altogether. */
internal fun forceOverride(overlay: ElementOverlay): Boolean = overlay.forceOverride
