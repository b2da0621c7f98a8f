/*
 * Converts a push into notifications through ArticlePushMapper and posts each one by id, so a
 * notification with an existing id replaces it; background-image notifications are posted only if
 * their id is still displayed.
 */
package app.notification.channel

import android.app.NotificationManager
import android.os.Build
import be.zaltator.mobile.android.deredactie.fcm.model.Push

class ActiveNotificationPoster(
    private val notificationManager: NotificationManager,
    private val notificationBuilder: ArticlePushMapper
) {
    /**
     * Below API M active notifications cannot be queried, so every id counts as active and
     * background-image notifications are always posted.
     */
    fun isNotificationActive(id: Int) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        notificationManager.activeNotifications.any { it.id == id }
    } else true

    fun postNotifications(push: Push) {
        notificationBuilder.toNotifications(push)
            .forEach {
                // Notifications with a background image only update one that is still shown
                if (it.withBackgroundImage && !isNotificationActive(it.id)) return@forEach
                notificationManager.notify(it.id, it.notification)
            }
    }
}
