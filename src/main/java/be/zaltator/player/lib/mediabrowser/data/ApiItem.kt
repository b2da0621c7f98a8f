/*
 * Holds one catalogue node, which may have child nodes, and turns it into a MediaItem for browsing
 * or an AudioConfiguration for playback. toMediaItem marks a node with children as browsable and
 * any other node as playable. toAudioConfiguration merges the analytics context and picks player
 * actions based on the audio type.
 */
package be.zaltator.player.lib.mediabrowser.data

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat

import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import be.zaltator.player.core.PlayerAction
import be.zaltator.player.core.ProgressConfig

data class ApiItem(
    val id: String,
    val title: String? = null,
    val mediaUri: String? = null,
    val subtitle: String? = null,
    val imageIcon: String? = null,
    val imageUrl: String? = null,
    val children: List<ApiItem>? = null,
    val metaData: Map<String, String>? = null,
    val extraData: ExtraData? = null,
    val audioType: AudioType? = null,
    val analytics: Analytics? = null,
) {
  fun toMediaItem(packageName: String): MediaItem {
    val builder = MediaDescriptionCompat.Builder()
        .setMediaId(id)
        .setTitle(title)
        .setSubtitle(subtitle)

    this.imageIcon?.let { builder.setIconUri(it.toDrawableUri(packageName)) }
    // When both image fields are set, imageUrl wins because it is applied last.
    this.imageUrl?.let { builder.setIconUri(Uri.parse(it)) }

    val mediaDescription = builder.apply {
      setExtras(extraData?.toBundle())
    }.build()

    // Even an empty children list makes the item browsable; only a null list makes it playable.
    val flags = if (children != null) MediaItem.FLAG_BROWSABLE else MediaItem.FLAG_PLAYABLE
    return MediaItem(mediaDescription, flags)
  }

  @Suppress("UNCHECKED_CAST")
  fun toAudioConfiguration(
      mediaServicesEnv: Env,
      context: Map<String, String>,
  ): AudioConfiguration {
    // The !! throws when mediaUri is null, so call this only for playable items.
    val uri = MediaUri.parse(mediaUri!!)
    // On duplicate keys the item's analytics entry wins: {"a":"1"} plus {"a":"2"} gives "a" = "2".
    val globalAnalyticsContext = context + (analytics?.context ?: emptyMap())
    val metaData = MetaData(
        title = this.title,
        analyticsTitle = analytics?.title,
        image = this.imageUrl,
        subtitle = this.subtitle,
    )
    // Live radio gets Stop but not Pause, NextTrack or PreviousTrack; every other type gets those
    // three but not Stop.
    val actions = listOf(
        PlayerAction.SkipBackward(seconds = 15),
        PlayerAction.SkipForward(seconds = 30),
        if (this.audioType != AudioType.liveRadio) PlayerAction.Pause else null,
        if (this.audioType == AudioType.liveRadio) PlayerAction.Stop else null,
        if (this.audioType != AudioType.liveRadio) PlayerAction.NextTrack else null,
        if (this.audioType != AudioType.liveRadio) PlayerAction.PreviousTrack else null,
    )

    return AudioConfiguration(
        mediaUri = uri,
        context = globalAnalyticsContext,
        env = mediaServicesEnv,
        metaData = metaData,
        progressConfig = ProgressConfig(shouldTrackProgress = true, shouldResumeFromProgress = false),
        allowedPlayerActions = actions as List<PlayerAction>,
    )
  }
}
