/*
 * Drives FullscreenPlayerActivity against LocalMediaServices. It covers the error view and
 * tap-to-reload, the mapping from error text to retry text, picture-in-picture with its play and
 * pause actions, and the cast options provider named in the manifest. open passes a
 * VideoConfiguration under the "Configuration" extra and runs the activity through setup.
 */
package be.zaltator.player.lib

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import app.media.player.lib.R
import app.player.ui.PlayerErrorView
import be.zaltator.player.core.MediaUri
import be.zaltator.player.lib.model.VideoConfiguration
import be.zaltator.player.lib.ui.PipActionReceiver
import com.google.android.gms.cast.framework.OptionsProvider
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenPlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open(services: LocalMediaServices, startInPip: Boolean = false) = Robolectric.buildActivity(
        FullscreenPlayerActivity::class.java,
        Intent(app, FullscreenPlayerActivity::class.java)
            .putExtra("Configuration", VideoConfiguration(MediaUri.Vrt("pbs-pub-1"), env = services.env, startInPip = startInPip)),
    ).setup().get()

    @Test
    fun errorsShowTheErrorViewAndATapReloads() {
        // The video answers are queued in order: a plain 500, then a 403 carrying a media service
        // error, then a playable media response, which repeats from then on.
        val services = LocalMediaServices(
            MockResponse().setResponseCode(500).setBody("oops"),
            json("""{"code":"CONTENT_AVAILABLE_ONLY_IN_BE","message":"Invalid location; required BE"}""", 403),
            json(MEDIA_JSON),
        )
        val playerView = open(services).playerView()
        val errorView = playerView.playerErrorView!!

        // A failure other than a media service error gets the mapped text.
        waitFor { errorView.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_retry, app.getString(R.string.error_ioexception)), errorView.text)

        // A tap reloads; the media service error is shown with its own message.
        errorView.performClick()
        // The tap triggered a second video request, which got the 403 answer.
        waitFor { services.videoRequests.size == 2 && errorView.visibility == View.VISIBLE }
        assertEquals("Invalid location; required BE", errorView.text)

        // Preparing hides it.
        playerView.loadSource(VideoConfiguration(MediaUri.Vrt("pbs-pub-1"), env = services.env))
        // Idling the main looper applies the hide that preparing posts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, errorView.visibility)
    }

    @Test
    fun errorTextsMapToTheirStringsInTheRetryText() {
        // resourceMapper turns an error text, or null, into the retry text shown in the error
        // view.
        val mapper = PlayerErrorView(app).resourceMapper
        fun retry(id: Int) = app.getString(R.string.error_retry, app.getString(id))
        mapOf(
            null to R.string.error_unknownexception, "No video found for x" to R.string.error_doesntexist,
            "The provided MPEG-DASH document could not be parsed" to R.string.error_ioexception,
            "Error while performing the CDM request" to R.string.error_ioexception,
            "Could not load the manifest file. Make sure the source is set correctly and that CORS support is enabled." to R.string.error_nomanifest,
            "Invalid location; required BE" to R.string.error_geobelgium,
        ).forEach { (text, id) -> assertEquals(retry(id), mapper(text)) }
        // The text with "!" added matches none of the known texts, so it is shown as it is inside
        // the retry text. The matching is therefore exact.
        assertEquals(app.getString(R.string.error_retry, "Invalid location; required BE!"), mapper("Invalid location; required BE!"))
    }

    @Test
    fun startInPipEntersPictureInPictureWithItsActionsAndClosesWhenTheVideoEnds() {
        // The package manager now reports picture-in-picture support.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = open(LocalMediaServices(json(MEDIA_JSON)), startInPip = true)
        assertTrue(activity.isInPictureInPictureMode)
        val player = activity.playerView().player
        // The player autoplays once the source has loaded.
        waitFor { player.source != null && !player.isPaused }

        // The PiP action buttons reach the player through the receiver.
        PipActionReceiver.createPlayPauseAction(activity, isPaused = false).actionIntent.send()
        // Idling the main looper delivers the PendingIntent's broadcast to PipActionReceiver,
        // which then pauses or plays.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPaused)
        PipActionReceiver.createPlayPauseAction(activity, isPaused = true).actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.isPaused)

        player.setDuration(60.0)
        player.setCurrentTime(60.0)
        // Setting the current time to the duration counts as the video ending, and that finishes
        // the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun castOptionsProviderFromTheManifestGivesTheReceiverId() {
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val name = metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        // The provider class is named in the manifest metadata and built by reflection, as the
        // cast framework does.
        assertEquals("CC1AD845", (Class.forName(name!!).newInstance() as OptionsProvider).getCastOptions(app).receiverApplicationId)
    }
}
