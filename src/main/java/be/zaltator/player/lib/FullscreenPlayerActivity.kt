/*
 * Shows a single PlayerView full-screen in its own activity, built from a VideoConfiguration
 * passed in the launch intent. onCreate reads the extra, builds the view and a PipController
 * around it, and hooks the player's ENDED event so the activity closes when playback finishes.
 * Each later lifecycle callback forwards to the PipController, and onDestroy releases the view
 * before the activity itself is destroyed.
 */
package be.zaltator.player.lib

import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup

import be.zaltator.player.lib.model.VideoConfiguration

import androidx.appcompat.app.AppCompatActivity

import app.player.ui.PipController

import com.valsafen.android.api.event.player.EndedEvent
import com.valsafen.android.api.event.player.PlayerEventTypes

class FullscreenPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var fullscreenSupport: PipController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "Configuration" extra is required; without it, onCreate throws instead of showing an
        // empty player.
        val configuration = intent?.getParcelableExtra<VideoConfiguration>("Configuration")
                ?: throw IllegalArgumentException("Required value was null.")

        // The copy turns off showUiOnlyInFullscreen, so PlayerView keeps its control bar visible
        // and registers no fullscreen listener here; it also clears allowFullscreen.
        playerView = PlayerView(this, configuration.copy(
                showUiOnlyInFullscreen = false, allowFullscreen = false
        ))

        fullscreenSupport = PipController(this, playerView)

        addContentView(playerView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ))

        playerView.player.addEventListener(PlayerEventTypes.ENDED, this::onVideoEnded)

        if (configuration.startInPip) {
            fullscreenSupport.enterPip()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        fullscreenSupport.clearTasksIfInPip();
    }

    override fun onPause() {
        super.onPause()
        fullscreenSupport.playIfInPip()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        fullscreenSupport.requestPip()
    }

    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        fullscreenSupport.setControlsHidden(isInPipMode)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        fullscreenSupport.onFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        playerView.release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        fullscreenSupport.removeListeners()
    }

    private fun onVideoEnded(endedEvent: EndedEvent) {
        // Ending playback closes the activity, which then reaches onDestroy and releases the view.
        finish()
    }
}
