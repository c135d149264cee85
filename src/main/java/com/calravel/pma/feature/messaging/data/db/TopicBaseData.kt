/*
 * Holds a topic's name, display name and description as one value.
 */
package com.calravel.pma.feature.messaging.data.db

data class TopicBaseData(
    val name: String,
    val displayName: String,
    val description: String
)
