/*
 * Holds a favorited program with optional display fields and its source station.
 */
package com.calravel.pma.feature.favorites.entity

import com.calravel.rbm.data.Program

class FavoriteItem(
    val title: String?,
    val thumbUrl: String?,
    val program: Program,
    val sourceStationId: Int?,
    val sourceStationName: String?
)
