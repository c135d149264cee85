package com.calravel.pma.feature.messaging.interactor

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.calravel.configuration.SettingsProvider
import com.calravel.messaging.CloudMessaging
import com.calravel.model.Model
import com.calravel.pma.feature.messaging.data.db.TopicBaseData
import com.calravel.pma.feature.messaging.data.db.TopicEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * The notification topics: the primary station's push notification topics, each subscribed as
 * the settings keep it; a subscription goes through Cloud Messaging.
 */
class TopicInteractor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val model: Model,
    private val settings: SettingsProvider,
    private val cloudMessaging: CloudMessaging,
) {

    /**
     * Empty without a primary station. Topics without a name are dropped; the title falls back to
     * the name and the description to "". The subscribed state comes from the settings.
     */
    fun getVisibleTopics(): List<Topic> = model.primaryStation?.pushNotificationTopics.orEmpty()
        .mapNotNull { t -> t.topic?.let { TopicBaseData(it, t.title ?: it, t.description.orEmpty()) } }
        .map { TopicEntity(it.name, it.displayName, it.description, enabled = settings.isTopicSubscribed(it.name)) }

    fun subscribe(topic: Topic, subscribe: Boolean) {
        settings.setTopicSubscribed(topic.name, subscribe)
        // Saved in settings first, which getVisibleTopics reads, then sent to Cloud Messaging
        // under the topic's name.
        cloudMessaging.subscribe(topic.name, subscribe)
    }

    /** With notifications off for the app, the listener is offered the system's settings. */
    fun shouldOpenSystemSetting(): Boolean = !NotificationManagerCompat.from(context).areNotificationsEnabled()
}
