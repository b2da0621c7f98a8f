/*
 * Two tracker events: a disposal, and a seek's end carrying its time.
 */
package app.player.model

/**
 * Events delivered to trackers, wrapped in PlayerUpdate.AnalyticsUpdate.
 */
sealed class AnalyticsEvent {
    object Dispose: AnalyticsEvent()
    data class SeekEnd(val time: Double): AnalyticsEvent()
}
