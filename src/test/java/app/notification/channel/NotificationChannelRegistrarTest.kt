/*
 * Loads the app's channel groups from their data resource and registers them through
 * NotificationChannelRegistrar, which uses a NotificationChannelBuilder. The test then reads the
 * group and channel back from the system NotificationManager and checks name, group, description,
 * importance, sound, vibration and lights.
 */
package app.notification.channel

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import app.push.notification.SoundProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's channel groups from their data resource, registered with the system. */
@RunWith(RobolectricTestRunner::class)
class NotificationChannelRegistrarTest {

    @Test
    fun registeredGroupsAndChannelsCarryTheirSettings() {
        val app = RuntimeEnvironment.getApplication()
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // SoundProvider supplies the channel sound, which here resolves to the raw resource named
        // notification in this package.
        NotificationChannelRegistrar(notificationManager, NotificationChannelBuilder(app, SoundProvider(app)))
            .registerChannels(loadNotificationChannelGroups(app))

        assertEquals("Other", notificationManager.getNotificationChannelGroup("vrtnws.group.other").name)
        // The channel is registered under the same id as its group.
        val channel = notificationManager.getNotificationChannel("vrtnws.group.other")
        assertEquals("vrtnws.group.other", channel.group)
        assertEquals("News alerts outside the other categories", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertEquals(Uri.parse("android.resource://${app.packageName}/raw/notification"), channel.sound)
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights())
    }
}
