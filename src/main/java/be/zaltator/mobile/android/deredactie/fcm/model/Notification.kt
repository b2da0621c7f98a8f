package be.zaltator.mobile.android.deredactie.fcm.model

/**
 * A [android.app.Notification] to send to the NotificationManager.
 */
data class Notification(
    val id: Int,
    val notification: android.app.Notification,
    val withBackgroundImage: Boolean,
)
