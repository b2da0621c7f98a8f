package app.player.model

/**
 * Events delivered to trackers, wrapped in PlayerUpdate.Analytics.
 */
sealed class PlayerEvent2 {
    object Dispose: PlayerEvent2()
    data class SeekEnd(val time: Double): PlayerEvent2()
}
