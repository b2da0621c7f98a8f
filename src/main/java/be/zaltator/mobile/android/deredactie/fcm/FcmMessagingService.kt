/*
 * Handles each incoming Firebase message by parsing it into a Push, queueing an arrival report to
 * the backend, then posting its notifications. All collaborators are built lazily and share one
 * OkHttpClient and one NotificationManager. Parsing must succeed before anything else runs. An
 * InvalidPushException skips both the report and the notification and is only logged, while other
 * exceptions propagate.
 */
package be.zaltator.mobile.android.deredactie.fcm

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import app.image.loader.BitmapLoader
import app.notification.channel.ActiveNotificationPoster
import app.notification.channel.ArticlePushMapper
import app.notification.channel.HighestImportanceChannelResolver
import app.push.notification.ArticleNotificationBuilder
import app.push.notification.SoundProvider
import app.push.payload.PushPayloadParser
import be.zaltator.mobile.android.deredactie.fcm.model.InvalidPushException
import be.zaltator.mobile.android.deredactie.fcm.model.Push
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class FcmMessagingService : FirebaseMessagingService() {

    /**
     * Shared by arrival reports and by BitmapLoader image downloads.
     */
    private val client by lazy { OkHttpClient() }

    private val notificationManager by lazy {
        // Lazy so applicationContext is read only after the service is attached, not during
        // construction.
        applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val pushPayloadParser by lazy {
        PushPayloadParser(HighestImportanceChannelResolver(notificationManager))
    }

    private val activeNotificationPoster by lazy {
        ActiveNotificationPoster(
            notificationManager = notificationManager,
            notificationBuilder = ArticlePushMapper(
                articleNotificationBuilder = ArticleNotificationBuilder(
                    context = applicationContext,
                    soundHelper = SoundProvider(applicationContext),
                    imageDownloader = BitmapLoader(client)
                )
            )
        )
    }

    /**
     * Stateless instance to re-use.
     */
    private val arrivalCallback = ArrivalCallback()


    private fun sendArrival(push: Push) {
        // With the default root and pushId abc this builds a path ending in /bff/push/abc/arrived,
        // because the trailing empty segment is replaced; a null pushId becomes the segment
        // missing.
        val request = Request.Builder()
            .url(
                backendUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegment("push")
                    .addPathSegment(push.pushId ?: "missing")
                    .addPathSegment("arrived")
                    .build()
            )
            .header("X-Api-Version", "v6")
            .header("Accept", "application/json")
            .build()

        // Asynchronous, so posting the notification never waits on the network, and the callback
        // ignores the outcome.
        client.newCall(request).enqueue(arrivalCallback)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val push = pushPayloadParser.parsePush(remoteMessage)
            sendArrival(push)
            activeNotificationPoster.postNotifications(push)
        } catch (exception: InvalidPushException) {
            Log.e("PUSH", "Error showing push", exception)
        }
    }

    /**
     * backendUrl is read on every arrival report, so changing it affects only later messages.
     */
    companion object {
        /**
         * Root of the backend that receives the arrival call; a local run points it at its own server.
         */
        var backendUrl = "https://backend.news.example/bff/"
    }
}
