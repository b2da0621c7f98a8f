package app.player.service

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist

/**
 * Callbacks a media browser service delegates to. Returning null from getRoot refuses the client's
 * connection.
 */
interface MediaBrowserApi {
    fun getRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot?

    fun loadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>)

    /**
     * The callback receives the found id paired with its configuration, or null when nothing is found.
     */
    fun subscribe(
        parentId: String,
        callback: (Pair<String, AudioConfiguration>?) -> Unit
    )

    fun getAudioConfiguration(mediaId: String): AudioConfiguration?

    fun getPlaylist(mediaId: String): Playlist?
}
