package be.zaltator.player.lib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import app.media.player.lib.R
import app.player.ui.PlayerErrorView
import be.zaltator.player.core.MediaUri
import be.zaltator.player.lib.LocalMediaServices.Companion.find
import be.zaltator.player.lib.LocalMediaServices.Companion.json
import be.zaltator.player.lib.LocalMediaServices.Companion.waitFor
import be.zaltator.player.lib.model.VideoConfiguration
import be.zaltator.player.lib.ui.PipActionReceiver
import com.google.android.gms.cast.framework.OptionsProvider
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenPlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open(services: LocalMediaServices, startInPip: Boolean = false): Activity {
        val configuration = VideoConfiguration(MediaUri.Vrt("pbs-pub-1"), env = services.env, startInPip = startInPip)
        val intent = Intent(app, FullscreenPlayerActivity::class.java).putExtra("Configuration", configuration)
        return Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun errorsShowTheErrorViewAndATapReloads() {
        val services = LocalMediaServices(
            MockResponse().setResponseCode(500).setBody("oops"),
            json("""{"code":"CONTENT_AVAILABLE_ONLY_IN_BE","message":"Invalid location; required BE"}""", 403),
            json(LocalMediaServices.MEDIA),
        )
        val activity = open(services)
        val playerView = activity.window.decorView.find<PlayerView>()!!
        val errorView = playerView.find<PlayerErrorView>()!!

        // A failure other than a media service error gets the mapped text.
        waitFor { errorView.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_retry, app.getString(R.string.error_ioexception)), errorView.text)

        // A tap reloads; the media service error is shown with its own message.
        errorView.performClick()
        waitFor { services.videoRequests.size == 2 && errorView.visibility == View.VISIBLE }
        assertEquals("Invalid location; required BE", errorView.text)

        // Preparing hides it; the next load succeeds.
        playerView.loadSource(VideoConfiguration(MediaUri.Vrt("pbs-pub-1"), env = services.env))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, errorView.visibility)
        waitFor { playerView.player.source != null }
        assertEquals(View.GONE, errorView.visibility)
    }

    @Test
    fun startInPipEntersPictureInPictureWithItsActionsAndClosesWhenTheVideoEnds() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val services = LocalMediaServices(json(LocalMediaServices.MEDIA))
        val activity = open(services, startInPip = true)
        assertTrue(activity.isInPictureInPictureMode)
        val player = activity.window.decorView.find<PlayerView>()!!.player
        waitFor { player.source != null && !player.isPaused }

        // The PiP action buttons reach the player through the receiver.
        PipActionReceiver.createPlayPauseAction(activity, isPlaying = false).actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(player.isPaused)
        PipActionReceiver.createPlayPauseAction(activity, isPlaying = true).actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(player.isPaused)

        player.setDuration(60.0)
        player.setCurrentTime(60.0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun castOptionsProviderFromTheManifestGivesTheReceiverId() {
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val provider = Class.forName(metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
            .getDeclaredConstructor().newInstance() as OptionsProvider
        assertEquals("CC1AD845", provider.getCastOptions(app).receiverApplicationId)
    }
}
