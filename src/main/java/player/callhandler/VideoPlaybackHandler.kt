/*
 * Handles Flutter requests to play video: it opens a fullscreen player activity for configured
 * videos, launches the YouTube standalone player, and checks whether the YouTube API service is
 * available. All three need an Activity set on the activity property beforehand. When that
 * property is null, each one answers with an error instead of starting anything.
 */
package player.callhandler

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.flutter.args.getTypedValue
import app.flutter.args.toVideoConfiguration
import be.zaltator.player.lib.FullscreenPlayerActivity
import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeStandalonePlayer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VideoPlaybackHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    /**
     * Assigned from outside; while it is null, every command fails with an error.
     */
    var activity: Activity? = null

    fun checkYoutubeAvailability(result: MethodChannel.Result) {
        activity?.let { activity ->
            val status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity)
            // Any status other than SUCCESS is reported as false.
            result.success(status == YouTubeInitializationResult.SUCCESS)
        } ?: run {
            // The text is passed as the error code, with no message or details.
            result.error("Unable to access activity context", null, null)
        }
    }

    fun launchFullscreenPlayer(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        activity?.let {
            // The Intent is built with the handler's context but started from the activity, and
            // the configuration travels as the "Configuration" extra.
            it.startActivity(
                Intent(context, FullscreenPlayerActivity::class.java)
                    .putExtra(
                        "Configuration",
                        arguments.toVideoConfiguration()
                    )
            )
            // true only reports that the activity was started, not that playback began.
            result.success(true)
        } ?: run {
            result.error("You can not launch Activities from the background.", null, null)
        }

    }

    fun playYoutube(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        activity?.let {
            // timeMillis is read as any Number and truncated by toInt, so 1500.7 becomes 1500.
            it.startActivity(
                YouTubeStandalonePlayer.createVideoIntent(
                    it,
                    arguments.getTypedValue("developerKey"),
                    arguments.getTypedValue("videoId"),
                    arguments.getTypedValue<Number>("timeMillis").toInt(),
                    arguments.getTypedValue("autoPlay"),
                    arguments.getTypedValue("lightBoxMode")
                )
            )
            result.success(true)
        } ?: run {
            result.error("Unable to access activity context", null, null)
        }

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "is_youtube_api_service_available" -> {
                checkYoutubeAvailability(result)
            }

            "play" -> {
                // call.arguments() is taken as the map whose keys the launch methods read.
                launchFullscreenPlayer(call.arguments(), result)
            }

            "play_youtube" -> {
                playYoutube(call.arguments(), result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

}
