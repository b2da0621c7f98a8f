/*
 * Holds a single shared set of tracker factories, which ignores duplicates and allows registration
 * while the set is being iterated.
 */
package app.player.model

import java.util.concurrent.CopyOnWriteArraySet

object TrackerRegistry {
    val trackers = CopyOnWriteArraySet<TrackerFactory>()

    fun register(tracker: TrackerFactory) {
        trackers.add(tracker)
    }
}
