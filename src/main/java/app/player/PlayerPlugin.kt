/*
 * Wires the native player into a Flutter engine by registering the audio, video and tracking
 * method channels, an audio event stream and an inline video view factory, and unregisters them on
 * detach. The same audio handler serves both the audio method channel and the event stream.
 * Activity callbacks pass the current activity to the video handler and the view factory, and
 * clear it again on detach. Configuration changes reuse those same paths. Because the handlers are
 * created only on engine attach, activity callbacks that come earlier do nothing.
 */
package app.player

import app.player.view.InlinePlayerFactory
import player.callhandler.PlayerHandler
import player.callhandler.TrackingHandler
import player.callhandler.VideoPlaybackHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel

class PlayerPlugin : FlutterPlugin, ActivityAware {
    private var videoHandler: VideoPlaybackHandler? = null
    private var audioHandler: PlayerHandler? = null
    private var trackingHandler: TrackingHandler? = null

    private var audioChannel: MethodChannel? = null
    private var videoChannel: MethodChannel? = null
    private var audioEventsChannel: EventChannel? = null
    private var trackingChannel: MethodChannel? = null
    private var inlineViewFactory: InlinePlayerFactory? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers get the application context, so they never hold an activity; the activity
        // arrives later through onAttachedToActivity.
        audioHandler = PlayerHandler(binding.applicationContext)
        videoHandler = VideoPlaybackHandler(binding.applicationContext)
        trackingHandler = TrackingHandler()
        audioChannel = MethodChannel(
            binding.binaryMessenger,
            "be.zaltator.player/vrt_audio_player"
        ).apply {
            setMethodCallHandler(audioHandler)
        }
        audioEventsChannel = EventChannel(
            binding.binaryMessenger,
            "be.zaltator.player/vrt_audio_player_events",
            JSONMethodCodec.INSTANCE
        ).apply {
            // The audio handler is used as both the call handler and the stream handler, so
            // commands and events go through one object.
            setStreamHandler(audioHandler)
        }
        videoChannel = MethodChannel(
            binding.binaryMessenger,
            "be.zaltator.player/vrt_video_player"
        ).apply {
            setMethodCallHandler(videoHandler)
        }
        trackingChannel = MethodChannel(
            binding.binaryMessenger,
            "be.zaltator.player/tracking"
        ).apply {
            setMethodCallHandler(trackingHandler)
        }
        // The factory is also kept in a field so the activity callbacks can give it the current
        // activity.
        val factory = InlinePlayerFactory(binding.binaryMessenger)
        inlineViewFactory = factory
        binding.platformViewRegistry.registerViewFactory(
            "be.zaltator.player/vrt_player.InlineVideoPlayer",
            factory
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing each handler before dropping the channel stops the engine from routing further
        // calls to handlers that are about to be released.
        audioChannel?.setMethodCallHandler(null)
        audioChannel = null
        audioEventsChannel?.setStreamHandler(null)
        audioEventsChannel = null
        videoChannel?.setMethodCallHandler(null)
        videoChannel = null
        trackingChannel?.setMethodCallHandler(null)
        trackingChannel = null

        audioHandler = null
        videoHandler = null
        trackingHandler = null
        inlineViewFactory = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Safe calls make this a no-op if the engine has not been attached yet or was already
        // detached.
        videoHandler?.activity = binding.activity
        inlineViewFactory?.setActivity(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The activity is cleared until onReattachedToActivityForConfigChanges supplies the new
        // one.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        videoHandler?.activity = null
        inlineViewFactory?.setActivity(null)
    }
}
