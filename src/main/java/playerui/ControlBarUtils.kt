/*
 * Shows or hides the player's control bar by running a one-line script in the player's web UI,
 * chosen by visible.
 */
package playerui

import com.valsafen.android.api.ValsaFenView

/**
 * The control bar is part of the player's web UI, so it is shown and hidden by a script.
 */
object ControlBarUtils {

    fun setControlBarVisible(view: ValsaFenView, visible: Boolean) {
        view.player.javaScript.execute("player.ui.controlBar.${if (visible) "show" else "hide"}();")
    }
}
