/*
 * Checks how ArticleNotificationBuilder picks the id of the one notification it builds for an
 * article push. A Robolectric application backs the builder, and each case changes only the push
 * id and the collapse key.
 */
package app.push.notification

import app.image.loader.BitmapLoader
import be.zaltator.mobile.android.deredactie.fcm.model.Push
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notification id comes from the collapse key, else the push id, else the message text. */
@RunWith(RobolectricTestRunner::class)
class ArticleNotificationBuilderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val builder = ArticleNotificationBuilder(app, SoundProvider(app), BitmapLoader(OkHttpClient()))

    /**
     * single() fails the test unless exactly one notification comes back for the push.
     */
    private fun idOf(pushId: String?, collapseKey: String?) =
        builder.buildNotification(Push.Article("text", null, null, null, pushId, "c", collapseKey)).single().id

    @Test
    fun notificationIdPrefersCollapseKeyThenPushIdThenMessage() {
        assertEquals("key".hashCode(), idOf("7", "key"))
        assertEquals("7".hashCode(), idOf("7", null))
        assertEquals("text".hashCode(), idOf(null, null))
    }
}
