/*
 * Creates native video player views for Flutter and gives each one its own method and event
 * channels, named with the view id so several players can run side by side. create decodes the
 * creation arguments into a VideoConfiguration and builds an InlinePlayerView. Flutter then drives
 * the player through method calls and receives player updates as JSON maps over the event stream.
 * The factory keeps the current Activity, which setActivity must supply before any view is
 * created.
 */
package app.player.view

import android.app.Activity
import android.content.Context
import app.flutter.args.argumentsMap
import app.flutter.args.getTypedValue
import app.flutter.args.playerEventToJsonMap
import app.flutter.args.toVideoConfiguration
import app.player.model.PlayerUpdate
import be.zaltator.player.lib.PlayerView
import be.zaltator.player.lib.model.VideoConfiguration
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class InlinePlayerFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private var activity: Activity? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Throws NullPointerException if setActivity has not supplied an Activity, or has cleared
        // it with null.
        val inlineActivity = activity!!
        @Suppress("UNCHECKED_CAST")
        val videoConfiguration = (args as Map<String, Any?>).toVideoConfiguration()
        return InlinePlayerView(
            activity = inlineActivity,
            messenger = messenger,
            viewId = viewId,
            videoConfiguration = videoConfiguration,
        )
    }

    inner class InlinePlayerView(
        activity: Activity,
        messenger: BinaryMessenger,
        viewId: Int,
        videoConfiguration: VideoConfiguration,
    ) : PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

        private var playerView: PlayerView? = PlayerView(activity, videoConfiguration)

        private var methodChannel: MethodChannel? = null
        private var eventChannel: EventChannel? = null
        /**
         * This is the EventSink wrapper declared below, not Flutter's; it is set only while
         * Flutter listens, between onListen and onCancel or dispose.
         */
        private var sink: EventSink? = null

        init {
            methodChannel = MethodChannel(messenger, "be.zaltator.player/inline_vrt_video_player_$viewId")
            methodChannel!!.setMethodCallHandler(this)

            eventChannel = EventChannel(
                messenger,
                "be.zaltator.player/inline_vrt_video_player_events_$viewId",
                JSONMethodCodec.INSTANCE
            )
            eventChannel!!.setStreamHandler(this)
        }

        override fun getView(): PlayerView? {
            return playerView
        }

        /**
         * After dispose every field is null, so any late call through the safe calls in this class
         * does nothing.
         */
        override fun dispose() {
            playerView?.release()
            playerView = null

            methodChannel?.setMethodCallHandler(null)
            methodChannel = null

            eventChannel?.setStreamHandler(null)
            eventChannel = null

            sink = null
        }

        override fun onCancel(arguments: Any?) {
            // Unregisters the same handle method that onListen added, then drops the wrapper so no
            // further events are forwarded.
            sink?.let { playerView?.removeEventListener(it::handle) }
            sink = null
        }

        override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
            sink = EventSink(eventSink).also { playerView?.addEventListener(it::handle) }
        }

        /**
         * Both "stop" and "close" stop the player, and "seek" accepts an int or double "seconds"
         * value, so 12 becomes 12.0. An unknown name returns notImplemented early, so success is
         * not sent as well.
         */
        override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
            // Handled methods are answered with null, so the Flutter side's call completes.
            when (methodCall.method) {
                "go_fullscreen" -> playerView?.fullScreenManager?.requestFullScreen()
                "go_inline" -> playerView?.fullScreenManager?.exitFullScreen()
                "enable_player_ui" -> playerView?.showControls()
                "disable_player_ui" -> playerView?.hideControls()
                "play" -> playerView?.play()
                "pause" -> playerView?.pause()
                "stop" -> playerView?.player?.stop()
                "close" -> playerView?.player?.stop()
                "seek" -> playerView?.seekTo(methodCall.argumentsMap().getTypedValue<Number>("seconds").toDouble())
                "unmute" -> playerView?.unmute()
                "mute" -> playerView?.mute()
                else -> return result.notImplemented()
            }
            result.success(null)
        }

        inner class EventSink(
            private val sink: EventChannel.EventSink,
        ) {
            fun handle(event: PlayerUpdate) {
                // Analytics updates are never forwarded to Flutter, and updates for which
                // playerEventToJsonMap returns null are dropped.
                if (event is PlayerUpdate.AnalyticsUpdate) return
                event.playerEventToJsonMap()?.let(sink::success)
            }
        }
    }
}
