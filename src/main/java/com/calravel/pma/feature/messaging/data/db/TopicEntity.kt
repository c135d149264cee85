/*
 * Implements the interactor's Topic as an immutable data class with value-based equality and copy.
 */
package com.calravel.pma.feature.messaging.data.db

import com.calravel.pma.feature.messaging.interactor.Topic

data class TopicEntity(
    override val name: String = "",
    override val displayName: String = "",
    override val description: String = "",
    override val hidden: Boolean = false,
    override val enabled: Boolean = true,
) : Topic
