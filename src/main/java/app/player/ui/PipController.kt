/*
 * Requests picture-in-picture for an activity hosting a player view and keeps the PiP play/pause
 * action in step with playback. enterPip registers this controller with PipActionReceiver, asks
 * for PiP, records whether it took effect, then attaches one shared listener for PLAY and PAUSE
 * events that rebuilds the PiP params. The inPip flag set there gates clearTasksIfInPip. The
 * listenersAttached flag stops duplicate registration until removeListeners detaches the listener
 * and clears the receiver callback.
 */
package app.player.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import playerui.ControlBarUtils
import playerui.PipSupport
import be.zaltator.player.lib.ui.PipActionReceiver
import com.valsafen.android.api.ValsaFenDestroyedException
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes

class PipController(private val activity: Activity,
                    private val playerView: ValsaFenView) {

    /**
     * Only enterPip writes this, from the request's result; nothing here sets it back to false.
     */
    private var inPip = false
    /**
     * Makes repeated enterPip calls register the listener once; removeListeners resets it so a
     * later enterPip attaches again.
     */
    private var listenersAttached = false

    /**
     * Kept as one instance so the same object can be passed to removeEventListener.
     */
    private val playerEventListener: EventListener<PlayerEvent<*>> = EventListener { onPlayerEvent(it) }

    fun enterPip() {
        runWhenSupported {
            // Set on every call, before the request, so it stays set even if the request then
            // throws.
            PipActionReceiver.setCallback(this)
            // The mode changes after the request returns, so the request's answer sets the flag;
            // entering PiP may not take effect. clearTasksIfInPip depends on this flag.
            if (PipSupport.isApi26OrHigher(activity)) {
                inPip = activity.enterPictureInPictureMode(buildPipParams())
            } else {
                @Suppress("DEPRECATION")
                activity.enterPictureInPictureMode()
                // The older call returns nothing, so the flag is read back from the activity
                // straight after.
                inPip = activity.isInPictureInPictureMode
            }

            // Reached only if the request did not throw, because runWhenSupported drops an
            // IllegalStateException and skips the rest of the block.
            if (!listenersAttached) {
                playerView.player.addEventListener(PlayerEventTypes.PLAY, playerEventListener)
                playerView.player.addEventListener(PlayerEventTypes.PAUSE, playerEventListener)
                listenersAttached = true
            }

        }
    }

    private fun hideSystemUi() {
        // Sticky immersive mode hides both bars and lays content out as if they were absent, so
        // the player does not resize when they briefly reappear.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Walks this app's tasks. Tasks whose base intent lacks the launcher category are finished and
     * removed. A launcher task with at most one activity is brought to the front.
     */
    private fun clearNonLauncherTasks() {
        val taskManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        taskManager.appTasks.forEach {
            // A null categories set counts as not a launcher task, so such a task is removed.
            val launcherTask = it.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER)
                ?: false
            if (launcherTask) {
                // A launcher task holding two or more activities is left in place.
                if (it.taskInfo.numActivities <= 1) {
                    it.moveToFront()
                }
            } else {
                it.finishAndRemoveTask()
            }
        }
    }

    fun clearTasksIfInPip() {
        // Runs only on Android M or later, and only if the last PiP request reported success.
        if (inPip && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            clearNonLauncherTasks()
    }


    fun playIfInPip() {
        runWhenSupported {
            // Checks the activity's live PiP state rather than the inPip flag.
            if (activity.isInPictureInPictureMode) {
                playerView.player.play()
            }
        }
    }

    /**
     * Passing true makes the control bar hidden.
     */
    fun setControlsHidden(hidden: Boolean) = ControlBarUtils.setControlBarVisible(playerView, !hidden)

    /**
     * Clears the callback on every call. If the player is already destroyed, removal is skipped
     * but the flag is still reset.
     */
    fun removeListeners() {
        PipActionReceiver.setCallback(null)
        if (listenersAttached) {
            try {
                playerView.player.removeEventListener(PlayerEventTypes.PLAY, playerEventListener)
                playerView.player.removeEventListener(PlayerEventTypes.PAUSE, playerEventListener)
            } catch (_: ValsaFenDestroyedException) {
            }
            listenersAttached = false
        }
    }

    fun requestPip() {
        enterPip()
    }

    fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus)
            hideSystemUi()
    }

    /* Action implementation */
    fun pausePlayback() {
        playerView.player.pause()
    }

    /**
     * The single action reflects isPaused at build time, so it must be rebuilt after each play or
     * pause.
     */
    private fun buildPipParams(): PictureInPictureParams {
        return PictureInPictureParams.Builder()
            .setActions(listOf(PipActionReceiver.createPlayPauseAction(activity, playerView.player.isPaused)))
            .build()
    }

    fun resumePlayback() {
        playerView.player.play()
    }

    /* event handling */

    private fun onPlayerEvent(event: PlayerEvent<*>) = updatePipParams()

    /**
     * Runs on each PLAY or PAUSE event; below API 26 nothing is updated.
     */
    private fun updatePipParams() {
        if (PipSupport.isApi26OrHigher(activity)) {
            activity.setPictureInPictureParams(buildPipParams())
        }
    }

    /* Utils */

    private fun runWhenSupported(function: () -> Unit) {
        // Does nothing when PiP is unsupported.
        if (PipSupport.isPictureInPictureSupported(activity)) {
            try {
                function()
            } catch (_: IllegalStateException) {
            }
        }
    }

}
