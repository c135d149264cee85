package com.calravel.pma.feature.messaging.interactor

/** A notification topic the listener can subscribe to. */
interface Topic {
    val name: String
    val displayName: String
    val description: String
    val hidden: Boolean
    /**
     * For a TopicEntity, whether the settings keep it subscribed.
     */
    val enabled: Boolean
}
