/*
 * Checks under Robolectric that the application came up whole. App.ctx() is that instance, each
 * injected getter returns non-null, and the audio service is the player. It also checks that what
 * onCreate builds, including its last steps, exists.
 */
package com.calravel

import android.app.NotificationManager
import com.calravel.messaging.MessagingService
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppGraphTest {

    @Test
    fun onCreateRunsWholeAndEachGetterReturnsItsService() {
        val app = RuntimeEnvironment.getApplication() as App
        assertSame(app, App.ctx())

        // Injected by Hilt
        listOf<Any?>(
            App.getSettings(), App.getStationsService(), app.model(), app.nowPlaying(), app.getUnderwritingManager(),
            app.cacheDb(), app.player(), app.getMediaSessionHelper(), app.getNavigation(), app.stationService(),
            app.getInitialization(), app.getCloudMessaging(), app.getAlarmService(), app.getAppUidProvider(),
        ).forEach { assertNotNull(it) }
        // Both getters must give the very same player object, not two separate instances.
        assertSame(app.player(), App.getAudioService())

        // Made in onCreate, up to its last step
        listOf<Any?>(app.metrics(), app.notification(), app.getProgramAlarmManager(), app.nowPlayingLiveData())
            .forEach { assertNotNull(it) }
        // The image loader and the messaging notification channel are set up as side effects of
        // startup, so finding them shows onCreate ran to its end.
        assertTrue(ImageLoader.getInstance().isInited)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // getNotificationChannel returns null for a channel that was never created.
        assertNotNull(notifications.getNotificationChannel(MessagingService.CHANNEL_ID))
    }
}
