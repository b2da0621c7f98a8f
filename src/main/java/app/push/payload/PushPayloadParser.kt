/*
 * Converts a Firebase data message into a Push.Article. It reads the message, data and groups
 * fields plus the collapse key, parses the groups array and resolves a channel id from the group
 * list. Both the message text and the data JSON are required; if either is missing, it throws
 * InvalidPushException with a summary of what arrived.
 */
package app.push.payload

import app.notification.channel.ChannelIdResolver
import be.zaltator.mobile.android.deredactie.fcm.model.InvalidPushException
import be.zaltator.mobile.android.deredactie.fcm.model.Push
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject

class PushPayloadParser(private val channelInfoProvider: ChannelIdResolver) {

    @Throws(InvalidPushException::class)
    fun parsePush(remoteMessage: RemoteMessage): Push {
        val payloadMessage = remoteMessage.data["message"]
        val payload = remoteMessage.data["data"]
        val groups = parseGroups(remoteMessage.data["groups"])
        val collapseId = remoteMessage.collapseKey

        return buildPush(payloadMessage, payload, groups, collapseId)
    }

    /**
     * A null field gives an empty list. Malformed JSON throws org.json's JSONException, not
     * InvalidPushException.
     */
    fun parseGroups(groupJson: String?): List<String> {
        return if (groupJson == null) {
            emptyList()
        } else {
            val jsonGroups = JSONArray(groupJson)
            (0 until jsonGroups.length()).map {
                jsonGroups.getString(it)
            }
        }
    }

    @Throws(InvalidPushException::class)
    fun buildPush(
        payloadMessage: String?,
        payload: String?,
        groups: List<String>,
        collapseId: String?
    ): Push {
        val jsonData = payload?.let { JSONObject(it) }

        val androidChannel = jsonData?.optString("androidChannel") ?: ""
        // An androidChannel value goes ahead of the groups. For example, androidChannel news with
        // groups [a, b] gives [news, a, b].
        val allGroups = if (androidChannel.isNotEmpty()) {
            listOf(androidChannel) + groups
        } else {
            groups
        }

        // The resolver runs before the validity check, so it is called even for payloads that are
        // then rejected.
        val channelId: String = channelInfoProvider.resolve(allGroups)

        if (jsonData != null && payloadMessage != null) {
            // optString returns an empty string for a missing key, so each optional field is
            // turned back into null when empty.
            return Push.Article(
                message = payloadMessage,
                label = jsonData.optString("label").takeIf { it.isNotEmpty() },
                imageUrl = jsonData.optString("imageUrl").takeIf { it.isNotEmpty() },
                articleUrl = jsonData.optString("articleUrl").takeIf { it.isNotEmpty() },
                pushId = jsonData.optString("pushId").takeIf { it.isNotEmpty() },
                channelId = channelId,
                collapseKey = collapseId
            )
        } else {
            // The error text lists the original groups, without the prepended androidChannel.
            throw InvalidPushException(
                buildPayloadErrorMessage(
                    payloadMessage,
                    payload,
                    groups
                )
            )
        }
    }

    fun buildPayloadErrorMessage(
        payloadMessage: String?,
        payload: String?,
        groups: List<String>?
    ): String {
        val errorMessage = StringBuilder()
        errorMessage.append("Payload data was incorrect\n")
        errorMessage.append("Data: \n")
        errorMessage.append("Groups: " + groups)
        payloadMessage?.let {
            errorMessage.append("Payload Message: $payloadMessage")
        }
        payload?.let {
            errorMessage.append("Payload: $payload")
        }
        return errorMessage.toString()
    }

}
