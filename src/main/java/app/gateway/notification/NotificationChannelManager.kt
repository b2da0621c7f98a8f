/*
 * Reads and edits per-channel notification state on top of NotificationManagerCompat.
 * isChannelEnabled works out a channel's effective state from the SDK level, the channel's
 * importance and, from Android P on, whether its group is blocked. The plugin calls deleteChannels
 * before deleteEmptyChannelGroups, so groups emptied by the deletion are removed in the same call.
 */
package app.gateway.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

internal class NotificationChannelManager(context: Context) {

    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Fetches the channel list again for each group. A group is deleted only when no channel names
     * it as its group.
     */
    @SuppressLint("NewApi")
    internal fun deleteEmptyChannelGroups() {
        for (group in notificationManager.notificationChannelGroups) {
            if (notificationManager.notificationChannels.none { it.group == group.id }) {
                notificationManager.deleteNotificationChannelGroup(group.id)
            }
        }
    }

    @SuppressLint("NewApi")
    internal fun isChannelEnabled(id: String): Boolean {
        val channel = notificationManager.getNotificationChannel(id)

        // Before Android O there are no channels, so any id counts as enabled, even an unknown
        // one. Example: on P, channel `news` at default importance in a blocked group gives false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            true
        } else {
            when {
                channel == null || channel.importance == NotificationManager.IMPORTANCE_NONE -> {
                    false
                }

                // Group blocking is checked only from P on. On O and O_MR1, any existing channel
                // above IMPORTANCE_NONE is enabled.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                    true
                }

                // A channel in no group has no group that could block it.
                channel.group == null -> {
                    true
                }

                else -> {
                    val group = notificationManager.getNotificationChannelGroup(channel.group)

                    group != null && !group.isBlocked
                }
            }
        }
    }

    internal fun deleteChannels(ids: Set<String>) {
        for (id in ids) {
            notificationManager.deleteNotificationChannel(id)
        }
    }
}
