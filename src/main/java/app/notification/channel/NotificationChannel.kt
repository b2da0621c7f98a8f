/*
 * Plain description of one app channel, which NotificationChannelBuilder turns into a platform
 * channel.
 */
package app.notification.channel

data class NotificationChannel(
    val id: String,
    val name: String,
    val description: String,
    val defaultValue: Boolean,
    val importance: Int
)
