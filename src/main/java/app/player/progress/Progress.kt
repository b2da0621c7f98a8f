package app.player.progress

/**
 * Playback position within a media item: the [time] reached, the media's
 * [duration] and the [timestamp] of the record.
 */
data class Progress(
    val time: Double,
    val duration: Double,
    val timestamp: Long,
) {
    /** True once playback is within [NEAR_END_SECONDS] of the end. */
    val isNearEnd: Boolean
        get() = time + NEAR_END_SECONDS >= duration

    private companion object {
        /**
         * In seconds. Example: time 285.0 with duration 300.0 gives 300.0 >= 300.0, so isNearEnd
         * is true.
         */
        private const val NEAR_END_SECONDS = 15
    }
}
