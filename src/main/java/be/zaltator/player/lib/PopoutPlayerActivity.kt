/*
 * Shows the player full screen in landscape and passes lifecycle, back, focus and
 * picture-in-picture events on to a PipController. The controller is created in onCreate, and
 * every later callback reads that lateinit field.
 */
package be.zaltator.player.lib

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle

import com.valsafen.android.api.fullscreen.FullScreenActivity

import app.player.ui.PipController

class PopoutPlayerActivity : FullScreenActivity() {

  lateinit var fullscreenSupport: PipController

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The !! throws if the activity has no view yet, so the controller is only built once
    // super.onCreate has run.
    fullscreenSupport = PipController(this, getValsaFenView()!!)
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
  }

  override fun onPause() {
    super.onPause()

    fullscreenSupport.playIfInPip()
  }

  override fun onStop() {
    super.onStop()

    fullscreenSupport.removeListeners()
  }

  override fun onBackPressed() {
    super.onBackPressed()
    fullscreenSupport.clearTasksIfInPip()
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // Leaving by the home button asks the controller to enter picture-in-picture rather than
    // letting the player stop.
    fullscreenSupport.requestPip()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    fullscreenSupport.onFocusChanged(hasFocus)
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    // The picture-in-picture flag is passed straight through as the hidden state.
    fullscreenSupport.setControlsHidden(isInPictureInPictureMode)
  }
}
