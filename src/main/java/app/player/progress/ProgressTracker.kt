/*
 * Keeps per-media playback progress in private shared preferences and mirrors it to a remote
 * resume-points service. The player calls the function returned by createTracker on each update.
 * Time updates save locally and may upload, the Ended state sets the stored time to the duration,
 * and the Loaded state seeks to the newer of the local and remote progress. Network calls run on
 * an IO scope and only when remote sync is enabled and login completes. Keys are migrated once at
 * construction, and syncAndSaveResumePoints merges local and remote progress in both directions.
 */
package app.player.progress

import android.content.Context
import android.util.Log
import app.config.VrtLogin
import app.player.model.PlayerConfiguration
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackerFactory
import app.resume.model.EmptyResume
import app.resume.model.ResumeBase
import app.resume.model.ResumePoint
import app.resume.model.ResumePointInput
import app.resume.model.SyncError
import app.player.progress.remote.ResumePointsClient
import app.player.service.PlayerServiceManager
import be.zaltator.login.core.model.Result
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.MediaUri
import com.google.gson.JsonSyntaxException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ProgressTracker(
  context: Context,
  val resumeAction: (Double) -> Unit = { PlayerServiceManager.seekTo(it) },
  val currentTimeFunc: () -> Long = { System.currentTimeMillis() },
  val env: Env,
  val useStaging: Boolean,
  private val remoteSyncEnabled: Boolean = true,
) : TrackerFactory {

  // Uncaught exceptions from the launched network calls are logged by LoggingExceptionHandler. The
  // supervisor job keeps one failed call from cancelling the later ones.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler)
  // The migration flag lives in its own file so the progress file holds only progress strings,
  // which the readers below cast to String.
  private val migrationPrefs = context.applicationContext.getSharedPreferences(
    KEY_MIGRATION_PREFS,
    Context.MODE_PRIVATE,
  )

  // Opened on first use, which is construction whenever the migration has not yet run.
  private val prefsLazy = lazy {
    context.applicationContext.getSharedPreferences(
      "be.zaltator.player.lib.tracking.progress",
      Context.MODE_PRIVATE,
    )
  }

  private val prefs by prefsLazy

  // Runs before any read, so lookups by mediaId find entries stored under older uri keys.
  init {
    migrateKeys()
  }

  override fun createTracker(
    context: Context,
    configuration: PlayerConfiguration,
  ): (PlayerUpdate) -> Unit = ::handleEvent

  // Letters, digits and hyphens only; other media ids are kept locally but never uploaded.
  private val keyPatternLazy = lazy { Regex("^[a-zA-Z0-9-]*$") }
  private val keyPattern by keyPatternLazy

  // Every stored value is cast to String, so a non-string entry throws. Entries with zero time or
  // near the end are dropped, and the rest are ordered newest timestamp first; with timestamps 5,
  // 9 and 7 and count 2, the keys for 9 and 7 are returned.
  fun getRecentKeys(count: Int): List<String> = prefs.all
    .toList()
    .map { (k, v) -> k to parseProgress(v as String) }
    .filter { it.second.let { p -> p.time != 0.0 && !p.isNearEnd } }
    .sortedByDescending { it.second.timestamp }
    .take(count)
    .map { (k, _) -> k }

  // Unlike getRecentKeys, nothing is filtered, so finished and zero-time entries are included.
  fun getAllEntries(): List<Pair<String, Progress>> = prefs.all
    .toList()
    .map { it.first to parseProgress(it.second as String) }

  // Null when nothing is stored under the uri's mediaId.
  fun getProgress(uri: MediaUri): Progress? = prefs.getString(uri.mediaId(), null)?.let(::parseProgress)

  private suspend fun getRemoteProgress(): List<Pair<String, Progress>> {
    if (!remoteSyncEnabled) {
      return emptyList()
    }
    val result = VrtLogin.getUserAndTokens(true)
    if (result !is Result.LoginComplete) {
      return emptyList()
    }

    // Pages fetched before a parse failure are kept
    val progressList = mutableListOf<ResumePoint>()
    try {
      val api = ResumePointsClient(env, useStaging).api
      // The first page is requested without a cursor
      val authorization = result.tokens.authorizationHeader()
      // Pages are followed through the returned next cursor.
      var response = api.getResumePoints(authorization, null, null)
      // A failed response ends paging and contributes no items.
      var next = if (response.isSuccessful) response.body()?.next else null
      if (response.isSuccessful) {
        progressList.addAll(response.body()?.items.orEmpty())
      }
      // Loops until the cursor is null or empty.
      while (next.isNullOrEmpty().not()) {
        response = api.getResumePoints(authorization, null, next)
        next = if (response.isSuccessful) response.body()?.next else null
        if (response.isSuccessful) {
          progressList.addAll(response.body()?.items.orEmpty())
        }
      }
    } catch (e: JsonSyntaxException) {
      // Only JSON parse errors are caught here; other failures reach the caller.
      Log.w("ProgressTracker", "Failed to parse resumepoints", e)
    }
    // Keyed by mediaReference, with zero-time and near-end points dropped, so a finished remote
    // point looks absent to the sync.
    return progressList.map {
      it.mediaReference to Progress(
        time = it.currentTimeInSeconds,
        duration = it.durationInSeconds,
        timestamp = it.timestamp,
      )
    }
      .filter { it.second.time != 0.0 && !it.second.isNearEnd }
  }

  private fun handleEvent(event: PlayerUpdate) {
    // Updates for non-audio configurations are ignored.
    val configuration = event.configuration as? AudioConfiguration ?: return
    when (event) {
      is PlayerUpdate.TimeUpdate -> {
        if (configuration.progressConfig?.shouldTrackProgress == true) {
          // A time update without a duration is neither saved nor uploaded.
          val duration = event.duration ?: return
          saveProgress(
            configuration.mediaUri,
            Progress(event.currentTime, duration, currentTimeFunc()),
          )
          // Whether this actually uploads is decided by uploadProgress.
          uploadMediaProgress(
            configuration.mediaUri,
            event.currentTime,
            duration,
            configuration.metaData?.title,
          )
        }
      }

      is PlayerUpdate.StateUpdated -> {
        when (event.state) {
          is PlayerState.Ended -> {
            if (configuration.progressConfig?.shouldTrackProgress == true) {
              // The entry is kept, with its time set to its duration.
              resetProgress(event.configuration.mediaUri)
            }
          }

          is PlayerState.Loaded -> {
            if (configuration.progressConfig?.shouldResumeFromProgress == true) {
              // Read on the calling thread before the coroutine starts.
              val localProgress = getProgress(configuration.mediaUri)
              if (remoteSyncEnabled) {
                // check for the latest in remote and local progress
                scope.launch {
                  // If the remote call throws, the coroutine fails into the logging handler and no
                  // seek happens, not even to the local progress.
                  val result = VrtLogin.getUserAndTokens(true)
                  val remoteProgress = when (result) {
                    is Result.LoginComplete -> {
                      ResumePointsClient(
                        env,
                        useStaging,
                      ).api.getResumePoint(
                        result.tokens.authorizationHeader(),
                        configuration.mediaUri.mediaId(),
                      ).body()?.let {
                        Progress(
                          time = it.currentTimeInSeconds,
                          duration = it.durationInSeconds,
                          timestamp = it.timestamp,
                        )
                      }
                    }

                    else -> null
                  }

                  val latestProgress = when {
                    remoteProgress != null && localProgress != null -> {
                      // Equal timestamps favour remote: local 100 against remote 100 picks remote.
                      if (localProgress.timestamp > remoteProgress.timestamp) {
                        localProgress
                      } else {
                        remoteProgress
                      }
                    }

                    else -> {
                      remoteProgress ?: localProgress
                    }
                  }
                  if (latestProgress != null && !latestProgress.isNearEnd) {
                    // Runs on an IO thread; by default this seeks through PlayerServiceManager.
                    resumeAction(latestProgress.time)
                  }
                }
              } else if (localProgress != null && !localProgress.isNearEnd) {
                // Without remote sync the seek happens synchronously on the caller's thread.
                resumeAction(localProgress.time)
              }
            }
          }

          else -> {
            // unhandled
          }
        }
      }
      else -> {}
    }
  }

  // Returns null and uploads nothing when no progress is stored for the uri.
  fun resetProgress(uri: MediaUri): Unit? = getProgress(uri)?.let { progress ->
    saveProgress(uri, progress.copy(time = progress.duration))
    // Forced, so the 15-second throttle is skipped, and sent with the default title.
    uploadMediaProgress(uri, progress.duration, progress.duration, null, true)
  }

  /**
   * Moves entries whose key parses as a VRT media uri to the key made from its mediaId.
   * Runs only once.
   */
  private fun migrateKeys() {
    // Does nothing once the flag is stored, so the move happens at most once per install.
    if (!migrationPrefs.contains(KEY_KEY_MIGRATION)) {
      val editor = prefs.edit()
      val allPrefs = HashMap(prefs.all)
      allPrefs.entries.forEach {
        // Keys that fail to parse are left as they are.
        val uri = try {
          MediaUri.parse(it.key as String)
        } catch (e: Exception) {
          null
        }
        // Only VRT uris are moved: the value is written under the mediaId and the full-uri key is
        // removed.
        if (uri is MediaUri.Vrt) {
          editor.putString(
            uri.mediaId(),
            it.value as? String,
          ).remove(
            uri.uri,
          )
        }
      }
      // All moves are committed in one apply.
      editor.apply()
      // Set even when no key was moved.
      migrationPrefs.edit().putBoolean(KEY_KEY_MIGRATION, true).apply()
    }
  }

  fun removeLocalProgress(key: String) {
    prefs.edit().remove(key).apply()
  }

  // The local entry is removed at once; the remote delete runs later and only when logged in.
  fun removeProgress(uri: MediaUri) {
    removeLocalProgress(uri.mediaId())
    removeRemoteProgress(uri.mediaId())
  }

  private fun removeRemoteProgress(mediaId: String) {
    if (remoteSyncEnabled) {
      // try and sync, will abort if not eligible
      scope.launch {
        val result = VrtLogin.getUserAndTokens(true)
        when (result) {
          is Result.LoginComplete -> {
            ResumePointsClient(
              env,
              useStaging,
            ).api.deleteResumePoint(
              result.tokens.authorizationHeader(),
              mediaId,
            )
          }

          else -> {}
        }
      }
    }
  }

  // Login is checked before the sync flag, so a logged-out user gets the login error even when
  // sync is disabled.
  suspend fun syncAndSaveResumePoints(): ResumeBase {
    val result = VrtLogin.getUserAndTokens(true)
    return when (result) {
      is Result.LoginComplete -> {
        if (remoteSyncEnabled) {
          try {
            // Get all remote progress
            val remoteProgress = getRemoteProgress()

            // Get all local progress
            val localProgress = getAllEntries()

            // Update local progress with remote if exists
            remoteProgress.forEach { progress ->
              // Always take the newest from all (remote and local)
              val foundLocal = localProgress
                .firstOrNull { it.first.mediaId() == progress.first }
              // Ties go to remote, as in handleEvent; the chosen pair's key is the one written.
              val finalProgress = when {
                foundLocal != null -> {
                  if (foundLocal.second.timestamp > progress.second.timestamp) {
                    foundLocal
                  } else {
                    progress
                  }
                }

                else -> progress
              }
              saveProgressSingle(
                key = finalProgress.first,
                progress = finalProgress.second,
              )
            }

            // Sync remaining local progress to remote
            localProgress.forEach { progress ->
              val syncToRemote = remoteProgress.none { remote ->
                remote.first == progress.first.mediaId() && remote.second.timestamp >= progress.second.timestamp
              }
              // Unmatched local entries, and those newer than their remote entry, are forced up
              // with no title, so the server gets the default title. This includes entries near
              // the end.
              if (syncToRemote) {
                // Forced, so the 15-second throttle and the time value do not block it.
                uploadProgress(
                  mediaId = progress.first.mediaId(),
                  time = progress.second.time,
                  duration = progress.second.duration,
                  title = null,
                  force = true,
                )
              }
            }
            // Success, even if some remote pages failed or parsing stopped early.
            EmptyResume
          } catch (e: Exception) {
            // Any failure, including one from getRemoteProgress, ends as this error; local entries
            // already saved stay saved.
            SyncError("An error occurred while syncing remote progress")
          }
        } else {
          SyncError("Remote sync is not enabled")
        }
      }
      else -> {
        SyncError("User is not logged in so no sync will be done")
      }
    }
  }

  private fun uploadMediaProgress(uri: MediaUri, time: Double, duration: Double, title: String?, force: Boolean = false) {
    uploadProgress(uri.mediaId(), time, duration, title, force)
  }

  private fun uploadProgress(mediaId: String, time: Double, duration: Double, title: String?, force: Boolean = false) {
    // The time is truncated, so 30.9 uploads and 31.2 does not; several updates within the same
    // whole second each upload.
    if (remoteSyncEnabled && ((time.toInt() % 15 == 0) || force) &&
      // do not sync the weird keys since the key won't be compatible with the server
      keyPattern.matches(mediaId)
    ) {
      // try and sync, will abort if not eligible
      scope.launch {
        // Login is checked again on every upload; when it does not complete, nothing is sent.
        val result = VrtLogin.getUserAndTokens(true)
        when (result) {
          is Result.LoginComplete -> {
            ResumePointsClient(
              env,
              useStaging,
            ).api.saveResumePoint(
              result.tokens.authorizationHeader(),
              mediaId = mediaId,
              input = ResumePointInput(
                time,
                durationInSeconds = duration,
                mediaTitle = title ?: "Resumepoint voor $mediaId",
              ),
            )
          }

          else -> {}
        }
      }
    }
  }

  private fun saveProgress(uri: MediaUri, progress: Progress) {
    saveProgressSingle(uri.mediaId(), progress)
  }

  /**
   * Stores the progress locally under the given key.
   */
  private fun saveProgressSingle(key: String, progress: Progress) {
    // Written in memory at once and to disk asynchronously.
    prefs
      .edit()
      .putString(key, progress.format())
      .apply()
  }

  /**
   * Logs uncaught exceptions of the tracker's coroutines.
   */
  private object LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      // The message may be null; the throwable is still logged.
      Log.e("ProgressTracker", exception.message, exception)
    }
  }

  companion object {
    /**
     * Marks that the stored keys have been migrated.
     */
    private const val KEY_KEY_MIGRATION = "keyMigrationDone"
    /**
     * Name of the separate file that holds only the migration flag.
     */
    private const val KEY_MIGRATION_PREFS = "be.zaltator.player.lib.tracking.progress.migration"
  }
}
