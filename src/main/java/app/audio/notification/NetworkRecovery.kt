package app.audio.notification

import android.content.Context
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

import app.player.model.PlayerState

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player

import java.net.UnknownHostException

/**
 * Prepares the player again when a network becomes available after a host lookup failure during
 * playback.
 */
class NetworkRecovery(
    private val player: Player,
    private val playerState: () -> PlayerState,
    context: Context
) {
    // Written on the main thread and on the connectivity callback thread.
    @Volatile
    var hostUnreachable = false

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    private val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            if (playerState() is PlayerState.Playing && hostUnreachable) {
                // Network callbacks do not arrive on the main looper, so prepare() is posted to it.
                mainHandler.post {
                    player.prepare()
                }
            }
            // The flag is cleared on every available network, whether or not prepare() ran.
            hostUnreachable = false
        }

        override fun onLost(network: android.net.Network) {

        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            // Only an UnknownHostException two causes deep sets the flag; any other error clears
            // it.
            hostUnreachable = error.cause?.cause is UnknownHostException
        }

    }

    init {
        // Before API 24 there is no default-network callback, so an internet-capable request is
        // registered instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().addCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback)
        }
        player.addListener(playerListener)
    }

    fun release() {
        player.removeListener(playerListener)

        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
