/*
 * Converts app-level group specs into Android channel groups and channels for API 26 and up. Each
 * spec yields one group plus its channels, each tagged with that group id and given its
 * description, the SoundProvider sound, vibration and a light colour from resources. The per-group
 * results are concatenated into one structure, and nothing is registered here; the caller hands
 * the result to NotificationManager.
 */
package app.notification.channel

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import app.push.notification.SoundProvider
import be.zaltator.mobile.android.deredactie.R
import android.app.NotificationChannel as AndroidNotificationChannel
import android.app.NotificationChannelGroup as AndroidNotificationChannelGroup

@TargetApi(Build.VERSION_CODES.O)
class NotificationChannelBuilder(
    private val context: Context,
    private val soundHelper: SoundProvider
) {

    /**
     * Groups and channels in build order, ready to pass to NotificationManager.
     */
    data class NotificationUIStructure(
        val groups: List<AndroidNotificationChannelGroup>,
        val channels: List<AndroidNotificationChannel>
    )

    /**
     * reduce throws on an empty list, so at least one group is required; groups with 2 and 3
     * channels give 2 groups and 5 channels, order kept.
     */
    fun buildUiStructure(notificationGroups: List<NotificationChannelGroup>): NotificationUIStructure =
        notificationGroups.map { notificationGroupSpec ->
            val groupId = notificationGroupSpec.id
            AndroidNotificationChannelGroup(groupId, notificationGroupSpec.groupName).let { group ->
                NotificationUIStructure(
                    groups = listOf(group),
                    channels = notificationGroupSpec.channels.map { channelSpec ->
                        AndroidNotificationChannel(
                            channelSpec.id,
                            channelSpec.name,
                            channelSpec.importance
                        )
                            .applyGroup(groupId)
                            .applyDescription(channelSpec.description)
                            .applySoundAndVibration()
                    }
                )
            }
        }.reduce { acc, notificationUiStructure ->
            acc.copy(
                groups = acc.groups + notificationUiStructure.groups,
                channels = acc.channels + notificationUiStructure.channels
            )
        }

    private fun AndroidNotificationChannel.applyGroup(groupId: String) = also {
        it.group = groupId
    }

    /**
     * A channel's sound, vibration and lights cannot be changed by the app once it is created, so
     * they are set before registration.
     */
    private fun AndroidNotificationChannel.applySoundAndVibration() = also {
        it.setSound(
            soundHelper.soundUri,
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        )
        it.enableVibration(true)
        it.enableLights(true)
        it.lightColor = context.getColor(R.color.screamingGreen)
    }

    private fun AndroidNotificationChannel.applyDescription(description: String) =
        this.also { it.description = description }
}
