/*
 * Picks the registered channel with the highest importance among the given ids. It returns a fixed
 * default id below Android O, for null input, or when no id resolves to a channel.
 */
package app.notification.channel

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

@SuppressLint("NewApi")
class HighestImportanceChannelResolver(
    private val notificationManager: NotificationManager
) : ChannelIdResolver {

    override fun resolve(channelIds: List<String>?): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelIds != null) {
            // Ids that throw or are not registered are dropped; with importances 3 and 4 the id
            // with 4 wins, and ties keep the first listed.
            channelIds
                .mapNotNull { getChannel(it) }
                .maxByOrNull { it.importance }
                ?.id
                ?: DEFAULT_CHANNEL_ID
        } else {
            DEFAULT_CHANNEL_ID
        }

    private fun getChannel(channelId: String): NotificationChannel? =
        try {
            notificationManager.getNotificationChannel(channelId)
        } catch (e: Exception) {
            null
        }

    companion object {
        private const val DEFAULT_CHANNEL_ID = "vrtnws.group.other"
    }
}
