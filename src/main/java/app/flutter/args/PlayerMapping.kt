/*
 * Converts between the loosely typed string-keyed maps exchanged over the platform channel and the
 * player's model types. Incoming maps are read key by key with getTypedValue, getMappedObject and
 * getMappedList into AudioConfiguration or VideoConfiguration, which share toEnvironment and
 * mapToMetaData. Outgoing states, updates, metadata and progress become maps, and updates are
 * tagged with a "runtimeType" string. Unknown action, skin or environment strings throw
 * IllegalArgumentException instead of falling back to a default. The top-level settingsEnvironment
 * is mutable shared state read by toEnvironment, so it only affects configurations built after it
 * is assigned.
 */
package app.flutter.args

import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackAction
import app.player.progress.Progress
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.Ad
import be.zaltator.player.core.Channel
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import be.zaltator.player.core.PlayerAction
import be.zaltator.player.core.ProgressConfig
import be.zaltator.player.lib.model.Skin
import be.zaltator.player.lib.model.VideoConfiguration

/**
 * Builds the audio configuration from the channel map. Each "allowedPlayerActions" entry is
 * dispatched on its "runtimeType" string, so a single unrecognised entry makes the whole
 * conversion throw.
 */
fun Map<String, Any?>.toAudioConfiguration(): AudioConfiguration {
    val mediaUri = MediaUri.parse(this.getTypedValue<String>("mediaUri"))
    val context = this.getTypedValue<Map<String, String>?>("context")
    // When settingsEnvironment is set, it replaces both "production" and "staging". For example,
    // with Env.Staging stored and "production" in the map, the result is Env.Staging. Any other
    // label still throws.
    val environment = toEnvironment(this)
    val shouldLog = this.getTypedValue<Boolean>("shouldLog")
    val webExclusive = this.getTypedValue<Boolean>("webExclusive")
    val paid = this.getTypedValue<Boolean>("paid")
    val clientCode = this.getTypedValue<String>("clientCode")
    val idToken = this.getTypedValue<String>("identityToken")
    val metaData = this.getMappedObject("metaData", ::mapToMetaData)
    val allowedActions = this.getMappedList("allowedPlayerActions") { action ->
        when (action["runtimeType"]) {
            "pause" -> PlayerAction.Pause
            "stop" -> PlayerAction.Stop
            "nextTrack" -> PlayerAction.NextTrack
            "previousTrack" -> PlayerAction.PreviousTrack
            "skipForward" -> PlayerAction.SkipForward(seconds = action.getTypedValue<Number>("seconds").toDouble().toLong())
            "skipBackward" -> PlayerAction.SkipBackward(seconds = action.getTypedValue<Number>("seconds").toDouble().toLong())
            else -> throw IllegalArgumentException("Unknown playerAction")
        }
    }
    // The ProgressConfig fields take their types from the constructor parameters, so both values
    // are read as whatever those parameters declare.
    val progressConfig = this.getMappedObject("progressConfig") {
        ProgressConfig(
            shouldTrackProgress = it.getTypedValue("shouldTrackProgress"),
            shouldResumeFromProgress = it.getTypedValue("shouldResumeFromProgress")
        )
    }

    return AudioConfiguration(
        mediaUri = mediaUri,
        identityToken = idToken,
        clientCode = clientCode,
        context = context,
        env = environment,
        shouldLog = shouldLog,
        metaData = metaData,
        webExclusive = webExclusive,
        paid = paid,
        progressConfig = progressConfig,
        allowedPlayerActions = allowedActions
    )
}

/**
 * Convert a [Map] to a [VideoConfiguration].
 */
fun Map<String, Any?>.toVideoConfiguration(): VideoConfiguration {
    // Reads mediaUri, context and environment exactly as the audio conversion does, so both
    // configurations interpret these keys the same way.
    val mediaUri = MediaUri.parse(this.getTypedValue<String>("mediaUri"))
    val context = this.getTypedValue<Map<String, String>?>("context")
    val environment = toEnvironment(this)
    val shouldLog = this.getTypedValue<Boolean>("shouldLog")
    val autoPlay = this.getTypedValue<Boolean>("autoPlay")
    val webExclusive = this.getTypedValue<Boolean>("webExclusive")
    val paid = this.getTypedValue<Boolean>("paid")
    val chromeless = this.getTypedValue<Boolean>("chromeless")
    val showUiOnlyInFullscreen = this.getTypedValue<Boolean>("showUiOnlyInFullscreen")
    val startInPip = this.getTypedValue<Boolean>("startInPip")
    // The skin must match one of three exact stylesheet names. A different name, or even a
    // different letter case, throws.
    val skin = when (this.getTypedValue<String>("skin")) {
        "vrt.css" -> Skin.Vrt
        "vrtnws.css" -> Skin.VrtNws
        "sporza.css" -> Skin.Sporza
        else -> throw IllegalArgumentException("Unknown skin")
    }
    val language = this.getTypedValue<String>("language")
    val clientCode = this.getTypedValue<String>("clientCode")
    val idToken = this.getTypedValue<String>("identityToken")
    val metaData = this.getMappedObject("metaData", ::mapToMetaData)
    // Ad is constructed positionally, so the order of these reads must follow the order of the Ad
    // constructor parameters. Null flags fall back to fixed values: limitedAdTracking and autoplay
    // to true, childrenContent and startMuted to false.
    val ad = this.getMappedObject("ad") {
        Ad(
            it.getTypedValue("mrssId"),
            it.getTypedValue("adUnitId"),
            it.getTypedValue<Boolean?>("limitedAdTracking") ?: true,
            it.getTypedValue<Boolean?>("childrenContent") ?: false,
            it.getTypedValue("idfa"),
            it.getTypedValue("consent"),
            it.getTypedValue("customerId"),
            it.getTypedValue("articleId"),
            it.getTypedValue<Boolean?>("autoplay") ?: true,
            it.getTypedValue<Boolean?>("startMuted") ?: false,
        )
    }


    // The flags read above are passed through unchanged, so any defaulting for them has to happen
    // in the map that is sent.
    return VideoConfiguration(
        mediaUri = mediaUri,
        identityToken = idToken,
        clientCode = clientCode,
        context = context,
        env = environment,
        shouldLog = shouldLog,
        metaData = metaData,
        webExclusive = webExclusive,
        paid = paid,
        ad = ad,
        skin = skin,
        language = language,
        chromeless = chromeless,
        showUiOnlyInFullscreen = showUiOnlyInFullscreen,
        startInPip = startInPip,
        autoPlay = autoPlay
    )
}

/**
 * The environment of the app's settings, set once at start; while set, it stands for
 * "production" and "staging".
 */
var settingsEnvironment: Env? = null

/**
 * Convert a [Map] to an [Env].
 */
fun toEnvironment(map: Map<String, Any?>) = when (map.getTypedValue<String>("environment")) {
    "production" -> settingsEnvironment ?: Env.Production
    "staging" -> settingsEnvironment ?: Env.Staging
    else -> throw IllegalArgumentException("Unknown environment")
}

/**
 * Convert a [PlayerState] to a [String].
 */
fun PlayerState.stateToString(): String = when (this) {
    // Idle and Uninitialized both become "none", so the receiving side cannot tell these two
    // states apart.
    PlayerState.Idle, PlayerState.Uninitialized -> "none"
    // Preparing is reported as "loading" rather than under its own name.
    PlayerState.Preparing -> "loading"
    is PlayerState.Loaded -> "loaded"
    is PlayerState.Playing -> "playing"
    PlayerState.Buffering -> "buffering"
    PlayerState.Paused -> "paused"
    PlayerState.Closed -> "closed"
    is PlayerState.Ended -> "ended"
}

/**
 * Some map keys differ from the property names: "subTitle" feeds subtitle and "imageUrl" feeds
 * image. A non-null channel string is wrapped in Channel, and a null one stays null.
 */
fun mapToMetaData(map: Map<String, Any?>) = MetaData(
    title = map.getTypedValue<String?>("title"),
    channel = map.getTypedValue<String?>("channel")?.let(::Channel),
    analyticsTitle = map.getTypedValue<String?>("analyticsTitle"),
    subtitle = map.getTypedValue<String?>("subTitle"),
    image = map.getTypedValue<String?>("imageUrl"),
    extras = map.getTypedValue<Map<String, String>?>("extras")
)

/**
 * Uses the same keys as mapToMetaData but leaves out channel, so metadata that goes through both
 * functions comes back without its channel.
 */
fun MetaData.metaDataToJsonMap() = mapOf(
    "title" to title,
    "subTitle" to subtitle,
    "imageUrl" to image,
    "extras" to extras,
    "analyticsTitle" to analyticsTitle
)

/**
 * Convert a player update to a map for the channel; null for updates that are not forwarded.
 */
fun PlayerUpdate.playerEventToJsonMap(): Map<String, Any?>? = when (this) {
    is PlayerUpdate.ActionUpdate -> mapOf(
        "runtimeType" to "action",
        "action" to when (this.action) {
            // Because this when supplies a map value, it must cover every TrackAction, and a new
            // action needs a branch here before the code compiles.
            TrackAction.NextTrack -> "nextTrack"
            TrackAction.PreviousTrack -> "previousTrack"
        }
    )
    is PlayerUpdate.AdEndedUpdate -> mapOf("runtimeType" to "adEnded")
    is PlayerUpdate.AdPlayUpdate -> mapOf("runtimeType" to "adStarted")
    is PlayerUpdate.AnalyticsUpdate -> null
    is PlayerUpdate.DurationChangedUpdate -> null
    is PlayerUpdate.ErrorUpdate -> mapOf("runtimeType" to "error", "errorMessage" to this.error)
    is PlayerUpdate.MetaDataUpdated -> mapOf("runtimeType" to "metaDataUpdate", "metaData" to this.metaData.metaDataToJsonMap())
    is PlayerUpdate.MediaErrorUpdate -> mapOf(
        "runtimeType" to "mediaError",
        "code" to this.exception.getErrorType().name
    )
    is PlayerUpdate.PlaylistUpdate -> mapOf(
        "runtimeType" to "playlistUpdate",
        "tracksCount" to this.tracksCount,
        "currentIndex" to this.currentIndex,
        "isNextButtonEnabled" to this.isNextButtonEnabled,
        "isPreviousButtonEnabled" to this.isPreviousButtonEnabled
    )
    is PlayerUpdate.SourceChangedUpdate -> null
    is PlayerUpdate.StateUpdated -> mapOf("runtimeType" to "stateUpdate", "state" to this.state.stateToString())
    is PlayerUpdate.TimeUpdate -> mapOf(
        "runtimeType" to "timeUpdate",
        "currentTime" to this.currentTime,
        "duration" to this.duration
    )
    is PlayerUpdate.VolumeChangedUpdate -> mapOf(
        "runtimeType" to "volumeChanged",
        "muted" to this.isMuted,
        "volume" to this.volume
    )
}

/**
 * The progress flag isNearEnd is sent under the key "isComplete", which is the name the receiver
 * has to read.
 */
fun Progress.progressToJsonMap(): Map<String, Any?> = mapOf(
    "time" to this.time,
    "duration" to this.duration,
    "isComplete" to this.isNearEnd
)
