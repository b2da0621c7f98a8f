/*
 * Hands an audio configuration to the media session, choosing between starting playback and only
 * preparing it based on playWhenReady.
 */
package app.player.service

import android.support.v4.media.session.MediaControllerCompat
import androidx.core.os.bundleOf
import be.zaltator.player.audio.model.AudioConfiguration

fun MediaControllerCompat.TransportControls.playOrPrepare(
        configuration: AudioConfiguration,
        playWhenReady: Boolean
) {
    // The whole configuration goes in the extras under a fixed key, alongside its mediaId;
    // bundleOf throws if the value is not a type a Bundle can hold.
    val bundle = bundleOf("be.zaltator.audio.service.extra.AudioConfig" to configuration)
    if (playWhenReady) {
        playFromMediaId(configuration.mediaId, bundle)
    } else {
        prepareFromMediaId(configuration.mediaId, bundle)
    }
}
