/*
 * Turns a parsed article push into a lazily built sequence of up to two notifications. A text
 * version always comes first. A rich version with a downloaded background image follows only when
 * the push has an image URL and the download and build succeed. Both versions share one tap intent
 * and one integer id, and both start from the same base builder.
 */
package app.push.notification

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.image.loader.BitmapLoader
import be.zaltator.mobile.android.deredactie.MainActivity
import be.zaltator.mobile.android.deredactie.R
import be.zaltator.mobile.android.deredactie.fcm.model.Notification
import be.zaltator.mobile.android.deredactie.fcm.model.Push
import androidx.core.app.NotificationCompat
import java.io.IOException

class ArticleNotificationBuilder(
    private val context: Context,
    private val soundHelper: SoundProvider,
    private val imageDownloader: BitmapLoader
) {

    /**
     * The sequence is lazy, so nothing is built until it is iterated. The image download runs only
     * when the consumer asks for the second element.
     */
    fun buildNotification(push: Push.Article): Sequence<Notification> {
        return sequence {
            val pendingIntent = buildContentIntent(push.articleUrl)
            // The collapse key wins over the push id. If both are null, notificationId hashes the
            // message instead.
            val notificationId = push.collapseKey ?: push.pushId

            val textNotification = buildTextNotification(
                channelId = push.channelId,
                message = push.message,
                label = push.label,
                pushId = notificationId,
                pendingIntent = pendingIntent
            )
            yield(textNotification)

            // Any exception while downloading or building is logged and swallowed, so the sequence
            // simply ends after the text notification.
            push.imageUrl?.let { url ->
                try {
                    val imageResolution = "native_mobile_rich_push_android"
                    // Every occurrence of the substring orig anywhere in the URL is replaced, not
                    // just one path segment.
                    val richImageUrl = url.replace("orig", imageResolution)
                    val richNotification = buildRichNotification(
                        channelId = push.channelId,
                        message = push.message,
                        label = push.label,
                        imageUrl = richImageUrl,
                        pushId = notificationId,
                        pendingIntent = pendingIntent
                    )
                    yield(richNotification)
                } catch (e: Exception) {
                    Log.e("PUSH", "Error showing rich push", e)
                }
            }
        }
    }

    private fun baseNotificationBuilder(
        channelId: String,
        message: String,
        label: String?,
        pendingIntent: PendingIntent
    ): NotificationCompat.Builder {
        // A label of only spaces falls back to the string resource title, just as a null label
        // does.
        val defaultTitle = label?.takeIf {
            it.isNotBlank()
        } ?: context.getString(R.string.notification_title)

        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(defaultTitle)
            .setContentText(message)
            .setSmallIcon(R.drawable.nws_square_monochrome_small)
            .setContentIntent(pendingIntent)
            .setSound(soundHelper.soundUri)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)


        // On Android 10 and later, this style keeps the system icon, title and timestamp around
        // the custom content view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }
        return builder
    }

    private fun buildRemoteViews(
        message: String,
        label: String?,
        bitMap: Bitmap? = null
    ): RemoteViews {
        return RemoteViews(context.packageName, R.layout.remote_view_article_notification).apply {
            bitMap?.let {
                setImageViewBitmap(
                    R.id.notification_background_image,
                    bitMap
                )
            }

            // A null label hides the label view, while an empty or blank string is still set and
            // shown.
            label?.let {
                setTextViewText(R.id.notification_label, label)
            } ?: run {
                setViewVisibility(R.id.notification_label, View.GONE)
            }
            setTextViewText(R.id.notification_text, message)
        }
    }

    private fun buildContentIntent(articleUrl: String?): PendingIntent {
        // The current time in milliseconds, truncated to Int, is used as the request code, so each
        // push gets its own PendingIntent. FLAG_UPDATE_CURRENT therefore does not rewrite the
        // article URL of an earlier push, unless both are created in the same millisecond.
        return PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            MainActivity.createIntent(context, articleUrl),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @Throws(IOException::class)
    private fun buildRichNotification(
        channelId: String,
        message: String,
        label: String?,
        imageUrl: String,
        pushId: String?,
        pendingIntent: PendingIntent
    ): Notification {
        val bitmap = imageDownloader.loadBitmap(imageUrl)
        val notification = baseNotificationBuilder(channelId, message, label, pendingIntent)
            .setOnlyAlertOnce(true)
            .setCustomContentView(buildRemoteViews(message, label, bitmap))
            .build()
        val notificationId = notificationId(pushId, message)
        return Notification(notificationId, notification, true)
    }

    private fun buildTextNotification(
        channelId: String,
        message: String,
        label: String?,
        pushId: String?,
        pendingIntent: PendingIntent
    ): Notification {
        val notification = baseNotificationBuilder(channelId, message, label, pendingIntent)
            .setCustomContentView(buildRemoteViews(message, label))
            .build()
        val notificationId = notificationId(pushId, message)
        return Notification(notificationId, notification, false)
    }

    /**
     * Example: with pushId null and message Hello, the id is "Hello".hashCode(). Different strings
     * can still produce the same Int.
     */
    private fun notificationId(pushId: String?, message: String) =
        (pushId ?: message).hashCode()
}
