/*
 * Builds the play or pause button shown in picture-in-picture mode and routes its taps back to the
 * player. createPlayPauseAction picks one of two RemoteActions, each wrapping a broadcast
 * PendingIntent aimed at this receiver. onReceive matches the intent action and calls the
 * PipController stored through setCallback. That controller lives in a companion field shared by
 * every receiver instance, so it must be set before a tap can have any effect.
 */
package be.zaltator.player.lib.ui

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import app.player.ui.PipController

/**
 * BroadcastReceiver die PiP actions afhandelt
 */
class PipActionReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by all receiver instances; while it is null, received actions are silently
         * dropped.
         */
        private var callback: PipController? = null

        fun createAction(
                context: Context,
                iconId: Int,
                title: String,
                description: String,
                requestCode: Int,
                action: String,
        ): RemoteAction {
            val intent = Intent(context, PipActionReceiver::class.java).apply { this.action = action }

            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before the new one
            // is created.
            val pendingIntent =
                    PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    )

            return RemoteAction(
                    Icon.createWithResource(context, iconId),
                    title,
                    description,
                    pendingIntent
            )
        }

        fun createPlayPauseAction(context: Context, isPaused: Boolean): RemoteAction {
            // When paused, the button shows play (request code 500, PIP_PLAY); while playing, it
            // shows pause (501, PIP_PAUSE).
            return if (isPaused) {
                createAction(
                        context,
                        android.R.drawable.ic_media_play,
                        "Hervatten",
                        "Afspelen hervatten",
                        500,
                        "be.zaltator.player.lib.PIP_PLAY"
                )
            } else {
                createAction(
                        context,
                        android.R.drawable.ic_media_pause,
                        "Pauzeren",
                        "Afspelen pauzeren",
                        501,
                        "be.zaltator.player.lib.PIP_PAUSE"
                )
            }
        }

        fun setCallback(cb: PipController?) {
            callback = cb
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // These strings must equal the ones set in createPlayPauseAction; any other action is
        // ignored.
        when (intent.action) {
            "be.zaltator.player.lib.PIP_PLAY" -> {
                callback?.resumePlayback()
            }
            "be.zaltator.player.lib.PIP_PAUSE" -> {
                callback?.pausePlayback()
            }
        }
    }
}
