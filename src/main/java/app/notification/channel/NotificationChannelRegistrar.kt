package app.notification.channel

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.os.Build

/**
 * Builds the NotificationGroups and NotificationChannels and registers them
 */
class NotificationChannelRegistrar(
    private val notificationManager: NotificationManager,
    private val channelBuilder: NotificationChannelBuilder
) {
    /**
     * Creates the notification groups and channels in the notification UI
     */
    @SuppressLint("NewApi")
    fun registerChannels(notificationGroups: List<NotificationChannelGroup>) {
        // Channel groups and channels exist only from API 26. Below that, nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelBuilder.buildUiStructure(notificationGroups).also {
                // Groups are created before channels so each channel's group id already exists.
                notificationManager.createNotificationChannelGroups(it.groups)
                notificationManager.createNotificationChannels(it.channels)
            }
        }
    }
}
