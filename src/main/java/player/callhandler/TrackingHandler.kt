/*
 * Answers Flutter requests about playback progress by delegating to the first ProgressTracker in
 * TrackerRegistry. Every command looks the tracker up afresh and answers with a "STATE" error when
 * none is registered. Syncing resume points runs on the IO dispatcher inside a Main-scoped
 * coroutine, so its answer arrives later on the main thread. The other commands answer
 * synchronously. Media ids arrive as plain strings and are parsed with MediaUri.parse before
 * reaching the tracker.
 */
package player.callhandler

import app.flutter.args.progressToJsonMap
import app.player.model.TrackerRegistry
import app.player.progress.ProgressTracker
import app.resume.model.EmptyResume
import app.resume.model.SyncError
import be.zaltator.player.core.MediaUri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackingHandler : MethodChannel.MethodCallHandler {
    /**
     * Looked up on every access, so a tracker registered after an earlier command is seen here.
     */
    private val tracker get() = TrackerLookup()
    /**
     * The Main dispatcher makes the result callbacks of the sync run back on the main thread after
     * the IO work finishes.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Public view of the lookup; it is null whenever no ProgressTracker is registered.
     */
    val progressTracker: ProgressTracker? get() = tracker

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "update_remote_progress" -> {
                progressTracker?.let { tracker ->
                    scope.launch {
                        // Only the sync itself runs on the IO dispatcher; its result is checked
                        // after execution returns to Main.
                        when(val syncResult = withContext(Dispatchers.IO) { tracker.syncAndSaveResumePoints() }) {
                            is SyncError -> {
                                // The reason carried by SyncError is embedded in the message, and
                                // no details are sent.
                                result.error(
                                    "STATE",
                                    "Progress Tracker could not save and sync resume points: ${syncResult.reason}",
                                    null
                                )
                            }

                            // EmptyResume is the success outcome and is answered with null.
                            EmptyResume -> {
                                result.success(null)
                            }
                        }
                    }
                } ?: run {
                    result.error(
                        "STATE",
                        "Progress Tracker was not added, call addProgressTracking first",
                        null
                    )
                }
            }

            "remove_progress" -> {
                // The argument must be a String, or the cast throws before the tracker is touched.
                progressTracker?.let { tracker ->
                    tracker.removeProgress(MediaUri.parse(call.arguments as String))
                    result.success(null)
                } ?: run {
                    result.error(
                        "STATE",
                        "Progress Tracker was not added, call addProgressTracking first",
                        null
                    )
                }
            }

            "get_in_progress_media_ids" -> {
                // The argument must be an Int and is passed straight to getRecentKeys.
                progressTracker?.let { tracker ->
                    result.success(tracker.getRecentKeys(call.arguments as Int))
                } ?: run {
                    result.error(
                        "STATE",
                        "Progress Tracker was not added, call addProgressTracking first",
                        null
                    )
                }
            }

            "mark_as_complete" -> {
                // Unlike remove_progress, this calls resetProgress on the tracker for the parsed
                // id.
                progressTracker?.let { tracker ->
                    tracker.resetProgress(MediaUri.parse(call.arguments as String))
                    result.success(null)
                } ?: run {
                    result.error(
                        "STATE",
                        "Progress Tracker was not added, call addProgressTracking first",
                        null
                    )
                }
            }

            "get_progress" -> {
                progressTracker?.let { tracker ->
                    val details = tracker.getProgress(MediaUri.parse(call.arguments as String))
                    // When the tracker has no progress for the id, null is sent back.
                    result.success(details?.progressToJsonMap())
                } ?: run {
                    result.error(
                        "STATE",
                        "Progress Tracker was not added, call addProgressTracking first",
                        null
                    )
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    // Picks the first registered tracker that is a ProgressTracker.
    private object TrackerLookup : () -> ProgressTracker? {
        /**
         * Order follows TrackerRegistry.trackers, so if two ProgressTrackers are registered, the
         * earlier one is used.
         */
        override fun invoke(): ProgressTracker? {
            return TrackerRegistry.trackers.filterIsInstance<ProgressTracker>().firstOrNull()
        }
    }
}
