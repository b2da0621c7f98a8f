package app.player.model

/**
 * Events delivered to trackers, wrapped in PlayerUpdate.Analytics.
 */
sealed class AnalyticsEvent {
    object Dispose: AnalyticsEvent()
    data class SeekEnd(val time: Double): AnalyticsEvent()
}
