/*
 * Reads the raw JSON resource with Gson into a list of NotificationChannelGroup; use closes the
 * reader, and malformed JSON throws to the caller.
 */
package app.notification.channel

import android.content.Context
import be.zaltator.mobile.android.deredactie.R
import com.google.gson.Gson

/**
 * The app's channel groups, kept as a JSON array of [NotificationChannelGroup] in
 * res/raw/notification_channel_groups.json, for [NotificationChannelRegistrar.registerChannels].
 */
fun loadNotificationChannelGroups(context: Context): List<NotificationChannelGroup> =
    context.resources.openRawResource(R.raw.notification_channel_groups).reader().use {
        Gson().fromJson(it, Array<NotificationChannelGroup>::class.java).toList()
    }
