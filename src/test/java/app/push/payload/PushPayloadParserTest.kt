/*
 * Exercises PushPayloadParser against a Robolectric NotificationManager, whose registered channels
 * feed HighestImportanceChannelResolver. buildPush takes the message, the payload JSON, the group
 * list and a fourth argument passed as null here. It returns a Push whose fields and channelId the
 * tests compare, or it throws InvalidPushException with a message that echoes the inputs.
 */
package app.push.payload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.notification.channel.HighestImportanceChannelResolver
import be.zaltator.mobile.android.deredactie.fcm.model.InvalidPushException
import be.zaltator.mobile.android.deredactie.fcm.model.Push
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Payload rules: required fields, the error text, and which channel a push lands on. */
@RunWith(RobolectricTestRunner::class)
class PushPayloadParserTest {

    private val notificationManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val parser = PushPayloadParser(HighestImportanceChannelResolver(notificationManager))

    /**
     * Registers a channel whose name equals its id, so the resolver can find it and rank it by
     * importance.
     */
    private fun channel(id: String, importance: Int) =
        notificationManager.createNotificationChannel(NotificationChannel(id, id, importance))

    @Test
    fun emptyOptionalFieldsBecomeNullAndMissingRequiredOnesAreReported() {
        val push = parser.buildPush("Hello", """{"label":"","pushId":"7"}""", emptyList(), null) as Push.Article
        // The empty label comes back as null, and with no channel given the push falls to
        // vrtnws.group.other.
        assertEquals(Push.Article("Hello", null, null, null, "7", "vrtnws.group.other", null), push)

        val noMessage = assertThrows(InvalidPushException::class.java) {
            parser.buildPush(null, """{"pushId":"7"}""", listOf("g"), null)
        }
        // The tail of the message shows what was present: with a payload it ends in "Payload: "
        // and the JSON, and with no payload it ends in "Payload Message: " and the text.
        assertEquals(
            "Could not parse the RemoteMessage: Payload data was incorrect\nData: \nGroups: [g]Payload: {\"pushId\":\"7\"}",
            noMessage.message
        )
        val noData = assertThrows(InvalidPushException::class.java) { parser.buildPush("Hi", null, emptyList(), null) }
        assertEquals("Could not parse the RemoteMessage: Payload data was incorrect\nData: \nGroups: []Payload Message: Hi", noData.message)
    }

    @Test
    fun channelIsTheMostImportantKnownOneWithTheAndroidChannelWinningTies() {
        channel("low", NotificationManager.IMPORTANCE_LOW)
        channel("high", NotificationManager.IMPORTANCE_HIGH)
        channel("high2", NotificationManager.IMPORTANCE_HIGH)

        // Groups "unknown" and "high" plus androidChannel "low": the unknown id is skipped and
        // high outranks low, so "high" wins.
        assertEquals("high", parser.buildPush("m", """{"androidChannel":"low"}""", listOf("unknown", "high"), null).channelId)
        // "high" and "high2" are equally important, so the androidChannel value breaks the tie.
        assertEquals("high2", parser.buildPush("m", """{"androidChannel":"high2"}""", listOf("high"), null).channelId)
        // When no known channel is named anywhere, the default channel is used.
        assertEquals("vrtnws.group.other", parser.buildPush("m", "{}", listOf("unknown"), null).channelId)
        assertEquals(listOf("a", "b"), parser.parseGroups("""["a","b"]"""))
    }
}
