package app.notification.channel

/**
 * @param id id of a group
 * @param groupName name visible in the notification UI
 * @param channels list of channels that belongs to this group
 */
data class NotificationChannelGroup(
    val id: String,
    val groupName: String,
    val channels: List<NotificationChannel>
)
