// Stand-in for ExoPlayer's media-session extension at its 2.14 API (see MediaSessionConnector.kt):
// the queue navigator that describes the player's windows and skips between them.
package com.google.android.exoplayer2.ext.mediasession

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * Skips through the windows of the player's timeline; subclasses describe each window.
 */
abstract class TimelineQueueNavigator(val mediaSession: MediaSessionCompat) :
    MediaSessionConnector.CommandReceiver {

    /**
     * Offers only next and previous; unlike the library's navigator it publishes no session queue
     * and has no skip to a queue item.
     */
    abstract fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat

    /** Next and previous are offered only when the timeline has a window there. */
    open fun getSupportedQueueNavigatorActions(player: Player): Long =
        (if (player.hasNext()) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L) or
            (if (player.hasPrevious()) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS else 0L)

    open fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
        controlDispatcher.dispatchNext(player)
    }

    open fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
        controlDispatcher.dispatchPrevious(player)
    }

    override fun onCommand(
        player: Player,
        controlDispatcher: ControlDispatcher,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean = false
}
