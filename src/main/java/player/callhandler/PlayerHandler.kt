/*
 * Bridges Flutter to the audio player: method-channel commands become calls on
 * PlayerServiceManager, and player updates flow back to Flutter through the event channel.
 * onListen installs a PlayerEventSink as the manager's listener, so updates reach Flutter only
 * once a stream subscription exists. onCancel resets the manager. Apart from the context handed to
 * playConfiguration on load, the handler keeps no state of its own.
 */
package player.callhandler

import android.content.Context
import app.flutter.args.metaDataToJsonMap
import app.flutter.args.playerEventToJsonMap
import app.flutter.args.stateToString
import app.flutter.args.toAudioConfiguration
import app.player.model.PlayerUpdate
import app.player.model.PlayerUpdate.AnalyticsUpdate
import app.player.service.PlayerServiceListener
import app.player.service.PlayerServiceManager
import be.zaltator.player.audio.model.Playlist
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Implements both channel interfaces so one instance can serve as the command handler and as the
 * event stream handler.
 */
class PlayerHandler(private val context: Context) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    override fun onCancel(arguments: Any?) {
        // Cancelling the stream has the same effect as the "close" command: the manager is reset.
        PlayerServiceManager.reset()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Replaces any earlier listener, so only the newest subscription receives updates.
        PlayerServiceManager.listener = PlayerEventSink(events)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The retrieve_* branches and unknown methods answer and return; the other commands are
        // answered with null once they are handed to the manager.
        when (call.method) {
            "play" -> PlayerServiceManager.resume()

            "pause" -> PlayerServiceManager.pause()

            "load" -> {
                // Both configuration and autoPlay must be present; a missing one makes !! throw
                // before the manager is called.
                val configuration =
                    call.argument<Map<String, Any>>("configuration")!!.toAudioConfiguration()

                val autoPlay = call.argument<Boolean>("autoPlay")!!

                PlayerServiceManager.playConfiguration(context, configuration, autoPlay)
            }

            "set_playlist" -> {
                val tracks = call.argument<List<Map<String, Any>>>("tracks")!!
                // Each track map is converted in list order, so the playlist keeps the order
                // Flutter sent.
                val playlist = Playlist(tracks.map { it.toAudioConfiguration() })
                val autoPlayNextTrack = call.argument<Boolean>("autoPlayNextTrack")!!

                PlayerServiceManager.playPlaylist(playlist, autoPlayNextTrack)
            }

            "clear_playlist" -> PlayerServiceManager.stopPlayback()

            "close" -> PlayerServiceManager.reset()

            "seek_to" -> {
                // Read as Number so Dart ints and doubles both work; an int 10 becomes 10.0
                // seconds.
                val seconds = call.argument<Number>("seconds")!!
                PlayerServiceManager.seekTo(seconds.toDouble())
            }

            "seek_by" -> {
                val seconds = call.argument<Number>("seconds")!!
                PlayerServiceManager.seekBy(seconds.toDouble())
            }

            "next_track" -> PlayerServiceManager.skipNext()

            "previous_track" -> PlayerServiceManager.skipPrevious()

            "retrieve_meta_data" -> {
                // When no metadata is available, the safe call answers null instead of an error.
                return result.success(PlayerServiceManager.metaData?.metaDataToJsonMap())
            }

            "retrieve_current_state" -> {
                return result.success(PlayerServiceManager.playbackState?.stateToString())
            }

            else -> {
                return result.notImplemented()
            }
        }
        result.success(null)
    }

    private class PlayerEventSink(private val sink: EventChannel.EventSink) : PlayerServiceListener {
        override fun attach(update: PlayerUpdate, context: Context) {
            // Analytics updates are not forwarded to the event sink.
            if (update !is AnalyticsUpdate) {
                // Updates that playerEventToJsonMap maps to null are dropped rather than sent.
                update.playerEventToJsonMap()?.let(sink::success)
            }
        }
    }
}
