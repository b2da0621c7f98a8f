package be.zaltator.player.audio

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

/**
 * Class that manages a connection to a media browser service.
 */
class MusicServiceConnection(context: Context, serviceComponent: ComponentName) {
	/**
	 * Must be declared before browser, which takes it during initialization.
	 */
	val connectionCallback = ConnectionCallback(context)
	val browser: MediaBrowserCompat = MediaBrowserCompat(
			context,
			serviceComponent,
			connectionCallback,
			null)

	/**
	 * Runs after browser is initialized; properties declared below this block are not yet
	 * initialized here.
	 */
	init {
		// Create a MediaBrowserCompat which connects to the BrowserService.
		browser.connect()
	}

	/**
	 * Null while mediaController is null.
	 */
	val transportControls: MediaControllerCompat.TransportControls?
		get() = mediaController?.transportControls
	var mediaController: MediaControllerCompat? = null

	/**
	 * Starts as Connecting, so whenConnected queues actions until the state changes.
	 */
	var connectionState = ConnectionState.Connecting

	private val pendingActions = mutableListOf<(MusicServiceConnection, Boolean) -> Unit>()

	fun disconnect() {
		browser.disconnect()
	}

	fun sendCommand(command: String, parameters: Bundle?) =
			sendCommandWithCallback(command, parameters) { _, _ -> }

	fun sendCommandWithCallback(
			command: String, parameters: Bundle?,
			resultCallback: (Int, Bundle?) -> Unit
	) = if (browser.isConnected) {
		mediaController?.let {
			// Handler() binds to the calling thread's Looper, so the callback runs on that thread,
			// which must have a Looper.
			val resultReceiver = object : ResultReceiver(Handler()) {
				override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
					resultCallback(resultCode, resultData)
				}
			}
			it.sendCommand(command, parameters, resultReceiver)
		}
		true
	} else false

	fun updateConnectionState(state: ConnectionState) {
		if (state == ConnectionState.Connected) {
			// The state is set inside the lock before the queued actions run, so each of them
			// receives true. Each queued action runs once.
			synchronized(pendingActions) {
				connectionState = state
				pendingActions.forEach { it(this, connectionState == ConnectionState.Connected) }
				pendingActions.clear()
			}
		} else {
			// A failed or suspended connection hands false to the actions queued while connecting.
			synchronized(pendingActions) {
				connectionState = state
				pendingActions.forEach { it(this, false) }
				pendingActions.clear()
			}
		}
	}

	/**
	 * `whenConnected` servers one and only one function: performAction. That function gets executed when we
	 * know for sure we have or do not have a proper connection.
	 *
	 * @param performAction When the service is connected, this action is executed immediately. When it is still
	 * connecting, it sets up the action to be executed when it has a connection. When the connection fails,
	 * this function gets called with a false parameter and should probably gracefully fail.
	 * @return Whether the action was executed immediately, i.e. the service was no longer connecting.
	 */
	fun whenConnected(performAction: (MusicServiceConnection, Boolean) -> Unit): Boolean {
		return when (connectionState) {
			ConnectionState.Connecting -> {
				pendingActions.add(performAction)
				false
			}
			else -> {
				performAction(this, connectionState == ConnectionState.Connected)
				true
			}
		}
	}

	/**
	 * Inner so it can assign the outer mediaController and reach browser.
	 */
	inner class ConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
		override fun onConnected() {
			// Get a MediaController for the MediaSession.
			mediaController = MediaControllerCompat(
					context, browser.sessionToken)
			// mediaController is assigned first so queued actions can already use it.
			updateConnectionState(ConnectionState.Connected)
		}

		override fun onConnectionFailed() {
			updateConnectionState(ConnectionState.Disconnected)
		}

		/**
		 * Both failure and suspension end in Disconnected.
		 */
		override fun onConnectionSuspended() {
			updateConnectionState(ConnectionState.Disconnected)
		}
	}

	enum class ConnectionState {
		Connecting,
		Connected,
		Disconnected
	}
}
