/*
 * Converts a push into a sequence of notifications, delegating article pushes to
 * ArticleNotificationBuilder.
 */
package app.notification.channel

import app.push.notification.ArticleNotificationBuilder
import be.zaltator.mobile.android.deredactie.fcm.model.Notification
import be.zaltator.mobile.android.deredactie.fcm.model.Push

class ArticlePushMapper(private val articleNotificationBuilder: ArticleNotificationBuilder) {

    /**
     * The when is used as a value, so every Push subtype needs a branch here to compile.
     */
    fun toNotifications(push: Push): Sequence<Notification> =
        when (push) {
            is Push.Article -> articleNotificationBuilder.buildNotification(push)
        }
}
