/*
 * Builds and drives the media notification for an audio player on top of ExoPlayer's
 * PlayerNotificationManager. The constructor creates a low-importance channel and a subclass of
 * that manager wired to two helpers. One reads the title, subtitle, tap intent and artwork from
 * the media session's metadata, loading artwork asynchronously. The other decides which buttons
 * appear and handles the custom ones. Callers attach or detach a player and push state through
 * setActions and updateSkipState, whose stored fields getCustomActions reads on each rebuild, so
 * the buttons follow the latest calls.
 */
package app.audio.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import app.player.service.PlayerServiceManager
import app.audio.R
import be.zaltator.player.core.PlayerAction
import androidx.core.app.NotificationCompat
import androidx.core.net.toFile
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Response

class AudioNotificationManager constructor(
  private val context: Context,
  sessionToken: MediaSessionCompat.Token,
  notificationListener: PlayerNotificationManager.NotificationListener
) {
  /**
   * Kept so prepareAndPlay, the playback preparer set in init, can act on it; while detached it is
   * null and that preparer does nothing.
   */
  private var player: Player? = null

  /**
   * Set by updateSkipState; the previous button appears only when this flag and a PreviousTrack
   * action are both present.
   */
  private var canSkipPrevious = false

  /**
   * Set by updateSkipState; the next button appears only when this flag and a NextTrack action are
   * both present.
   */
  private var canSkipNext = false

  private val notificationManager: PlayerNotificationManager

  /**
   * Latest list from setActions; getCustomActions derives every button from it, so an empty list
   * leaves at most the play button, shown only while not playing.
   */
  private var actions = listOf<PlayerAction>()

  /**
   * Reads every text and the tap intent straight from the controller's current metadata, so they
   * change as soon as the session's metadata does.
   */
  inner class DescriptionAdapter constructor(private val mediaController: MediaControllerCompat) :
    PlayerNotificationManager.MediaDescriptionAdapter {

    // The URI the last load was started for and the bitmap it produced; together they keep each
    // notification rebuild from starting a fresh load.
    private var artworkUri: Uri? = null
    private var largeIcon: Bitmap? = null

    override fun getCurrentContentText(player: Player): String {
      return "${mediaController.metadata.description.subtitle}"
    }

    override fun getCurrentContentTitle(player: Player): String {
      return "${mediaController.metadata.description.title}"
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
      return mediaController.sessionActivity
    }

    // Returns the cached bitmap at once and delivers any newly loaded one later through the
    // callback.
    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
      val iconUri = mediaController.metadata.description.iconUri
      if (iconUri == null) {
        return null
      }
      // A load starts when the URI changed or nothing is cached, for example after a failed load
      // stored null, so the next rebuild retries. Until it completes, the bitmap of the previous
      // URI is what gets returned.
      if (artworkUri != iconUri || largeIcon == null) {
        artworkUri = iconUri
        // The load finishes on the main thread, where the cache is read.
        GlobalScope.launch(Dispatchers.Main) {
          // Schemes other than these three, and images that can't be loaded, give null, which is
          // stored below so a later call tries again.
          val result = when (iconUri.scheme) {
            "http", "https" -> loadHttpIcon(iconUri)
            "file" -> loadFileIcon(iconUri)
            "content" -> loadContentIcon(context, iconUri)
            else -> null
          }
          // A load for an earlier track that finishes late is dropped.
          if (artworkUri != iconUri) return@launch
          // The callback lets the manager repost with the bitmap; storing it too makes later calls
          // return it without reloading.
          result?.let { callback.onBitmap(it) }
          setLargeIcon(result)
        }
      }
      return largeIcon
    }

    fun setLargeIcon(largeIcon: Bitmap?) {
      this.largeIcon = largeIcon
    }

    // One client per adapter, built on the first HTTP load and reused for every later one.
    val httpClient: OkHttpClient by lazy {
      OkHttpClient.Builder().build()
    }

    // Turns OkHttp's asynchronous call into a suspend function: a network failure resumes with
    // null, and a response body is decoded toward 300 by 300 on OkHttp's callback thread before
    // resuming.
    private suspend fun loadHttpIcon(imageUri: Uri): Bitmap? {
      return suspendCancellableCoroutine { continuation ->
        // Original images of the image host are swapped for their audio notification variant
        val pathSegments = imageUri.pathSegments
        var uri = imageUri.toString()
        // Rewritten only when both the host and the first path segment match; every other HTTP URI
        // is requested unchanged.
        if (imageUri.host == "cdn.example" && pathSegments?.firstOrNull() == "orig") {
          uri = uri.replaceFirst("orig", "android_audio_notification", false)
        }
        val request = okhttp3.Request.Builder().url(uri).build()
        val call = httpClient.newCall(request)
        call.enqueue(object : okhttp3.Callback {
          override fun onFailure(call: okhttp3.Call, e: IOException) {
            continuation.resume(null)
          }

          override fun onResponse(call: okhttp3.Call, response: Response) {
            // use closes the response even when the body is missing or decoding throws; a body
            // that isn't an image decodes to null, whatever the status code.
            val bitmap = response.use {
              it.body?.byteStream()?.let { stream -> decodeSampledBitmap(stream, 300, 300) }
            }
            continuation.resume(bitmap)
          }
        })
        // Cancelling the coroutine also cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
      }
    }

    // Decodes in two passes over one stream: the first reads only the image size, the second
    // decodes with the power-of-two sample size from calculateInSampleSize. A stream without mark
    // support is wrapped so it can be rewound between passes.
    @Throws(IOException::class)
    fun decodeSampledBitmap(inputStream: InputStream, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bufferedInputStream = if (inputStream.markSupported()) inputStream else BufferedInputStream(inputStream)

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // The mark allows 1 MiB to be read before rewinding; if the size pass reads past that,
        // reset may throw the IOException declared above.
        bufferedInputStream.mark(1024 * 1024)

        // Decode bitmap with inJustDecodeBounds=true to check dimensions
        BitmapFactory.decodeStream(bufferedInputStream, null, options)

        bufferedInputStream.reset()

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false

        return BitmapFactory.decodeStream(bufferedInputStream, null, options)
    }

    // Doubles the sample size while the halved image still meets both requested sides. For 1200 by
    // 900 and a 300 by 300 request, the halves are 600 by 450; at 1 both fit, so it becomes 2; at
    // 2, 450 / 2 = 225 is below 300, so 2 is returned and the image decodes at 600 by 450. An
    // image no larger than the request keeps 1.
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    // Opens through the content resolver on the IO dispatcher and decodes at full size; a missing
    // item is caught and gives null, as does a provider that returns no stream.
    private suspend fun loadContentIcon(context: Context, imageUri: Uri): Bitmap? {
      return withContext(Dispatchers.IO) {
        try {
          context.contentResolver.openInputStream(imageUri)?.use {
            BitmapFactory.decodeStream(it)
          }
        } catch (e: FileNotFoundException) {
          null
        }
      }
    }

    // Reached only for file URIs, which toFile requires; a path that doesn't exist gives null
    // without a decode attempt.
    private suspend fun loadFileIcon(imageUri: Uri): Bitmap? {
      return withContext(Dispatchers.IO) {
        val file = imageUri.toFile()
          .takeIf { it.exists() }
        file?.let {
          BitmapFactory.decodeFile(it.toString())
        }
      }
    }
  }

  /**
   * Supplies the extra buttons, chooses which buttons show and in what order, and handles the
   * next, previous and stop broadcasts.
   */
  inner class CustomActionReceiver : PlayerNotificationManager.CustomActionReceiver {

    /**
     * Maps each key to a button. The rewind and fast-forward buttons send the library's standard
     * rewind and fast-forward actions, so their seek length comes from the control dispatcher set
     * in setActions, while stop, next and previous send their own key.
     */
    override fun createCustomActions(context: Context, instanceId: Int): Map<String, NotificationCompat.Action> {
      return mapOf(
        KEY_FFWD_30 to NotificationCompat.Action(
          R.drawable.icon_seek_forward30,
          context.getString(R.string.exo_controls_fastforward_description),
          createPendingIntent(ACTION_FAST_FORWARD, context, instanceId)
        ),
        KEY_FFWD to NotificationCompat.Action(
          R.drawable.icon_seek_forward,
          context.getString(R.string.exo_controls_fastforward_description),
          createPendingIntent(ACTION_FAST_FORWARD, context, instanceId)
        ),
        KEY_REWIND_15 to NotificationCompat.Action(
          R.drawable.icon_seek_back15,
          context.getString(R.string.exo_controls_rewind_description),
          createPendingIntent(ACTION_REWIND, context, instanceId)
        ),
        KEY_REWIND to NotificationCompat.Action(
          R.drawable.icon_seek_back,
          context.getString(R.string.exo_controls_rewind_description),
          createPendingIntent(ACTION_REWIND, context, instanceId)
        ),
        KEY_STOP to NotificationCompat.Action(
          R.drawable.exo_notification_stop,
          context.getString(R.string.exo_controls_stop_description),
          createPendingIntent(KEY_STOP, context, instanceId)
        ),
        KEY_NEXT to NotificationCompat.Action(
          R.drawable.exo_notification_next,
          context.getString(R.string.exo_controls_next_description),
          createPendingIntent(KEY_NEXT, context, instanceId)
        ),
        KEY_PREVIOUS to NotificationCompat.Action(
          R.drawable.exo_notification_previous,
          context.getString(R.string.exo_controls_previous_description),
          createPendingIntent(KEY_PREVIOUS, context, instanceId)
        )
      )
    }

    /**
     * The explicit package keeps the broadcast inside this app. Every button uses instanceId as
     * its request code, so PendingIntents differ only by action: both fast-forward keys share one,
     * as do both rewind keys, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    fun createPendingIntent(action: String, context: Context, instanceId: Int): PendingIntent {
      val intent = Intent(action)
        .setPackage(context.packageName)
      intent.putExtra("INSTANCE_ID", instanceId)
      return PendingIntent.getBroadcast(
        context, instanceId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    /**
     * List order is the button order. Example: Pause, SkipBackward(15) and SkipForward(10) while
     * playing, with neither skip allowed, give rewind-15, pause and the plain fast-forward key.
     */
    override fun getCustomActions(player: Player): List<String> {
      val hasPause = actions.any { it is PlayerAction.Pause }
      val hasStop = actions.any { it is PlayerAction.Stop }
      val hasNextTrack = actions.any { it is PlayerAction.NextTrack }
      val hasPreviousTrack = actions.any { it is PlayerAction.PreviousTrack }
      val skipBackwardSeconds = actions.filterIsInstance<PlayerAction.SkipBackward>().firstOrNull()?.seconds
      val skipForwardSeconds = actions.filterIsInstance<PlayerAction.SkipForward>().firstOrNull()?.seconds
      // Buffering and ready both count as playing while playWhenReady is set; ended and idle never
      // do.
      val isPlaying = player.playbackState !in arrayOf(Player.STATE_ENDED, Player.STATE_IDLE) && player.playWhenReady
      return listOfNotNull(
        KEY_REWIND_15.takeIf { skipBackwardSeconds == 15L },
        KEY_REWIND.takeIf { skipBackwardSeconds != null && skipBackwardSeconds != 15L },
        KEY_PREVIOUS.takeIf { hasPreviousTrack && canSkipPrevious },
        ACTION_PLAY.takeIf { !isPlaying },
        ACTION_PAUSE.takeIf { hasPause && isPlaying },
        KEY_STOP.takeIf { hasStop && isPlaying },
        KEY_NEXT.takeIf { hasNextTrack && canSkipNext },
        KEY_FFWD_30.takeIf { skipForwardSeconds == 30L },
        KEY_FFWD.takeIf { skipForwardSeconds != null && skipForwardSeconds != 30L }
      )
    }

    /**
     * Only next, previous and stop are handled here; any other action is ignored. Next and
     * previous go to PlayerServiceManager instead of the player, and stop pauses before stopping.
     */
    override fun onCustomAction(player: Player, action: String, intent: Intent) {
      when (action) {
        KEY_NEXT -> PlayerServiceManager.skipNext()
        KEY_PREVIOUS -> PlayerServiceManager.skipPrevious()
        KEY_STOP -> {
          player.pause()
          player.stop()
        }
      }
    }
  }

  /**
   * Replaces the base manager's choice of buttons with getCustomActions, so the setUse flags set
   * in init don't decide which buttons show in the full view.
   */
  inner class CustomNotificationManager constructor(
    context: Context,
    channelId: String,
    notificationId: Int,
    mediaDescriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter,
    notificationListener: PlayerNotificationManager.NotificationListener,
    private val customActionReceiver: PlayerNotificationManager.CustomActionReceiver
  ) : PlayerNotificationManager(
    context,
    channelId,
    notificationId,
    mediaDescriptionAdapter,
    notificationListener,
    customActionReceiver
  ) {

    override fun getActions(player: Player): List<String> {
      return customActionReceiver.getCustomActions(player)
    }

    /**
     * Starts from the base compact selection and adds stop when it is listed but pause isn't.
     * Example: a player offering Stop without Pause, while playing, lists only stop at index 0,
     * which then joins the compact view.
     */
    override fun getActionIndicesForCompactView(actionNames: List<String>, player: Player): IntArray {
      val indices = super.getActionIndicesForCompactView(actionNames, player).toMutableList()
      val pauseIndex = actionNames.indexOf(ACTION_PAUSE)
      val stopIndex = actionNames.indexOf(KEY_STOP)
      if(stopIndex != -1 && pauseIndex == - 1) {
        indices.add(stopIndex)
      }
      return indices.toIntArray()
    }
  }

  /**
   * Prepares and starts the attached player, then moves it to its default position.
   */
  private fun prepareAndPlay() {
    player?.run {
      prepare()
      play()
      seekToDefaultPosition()
    }
  }

  init {
    // The controller gives DescriptionAdapter access to the session's metadata and activity.
    val mediaController = MediaControllerCompat(context, sessionToken)

    // Created before the manager so its notifications have a channel; low importance makes no
    // sound.
    NotificationUtil.createNotificationChannel(
      context,
      NOTIFICATION_CHANNEL_ID,
      R.string.notification_channel,
      R.string.notification_channel_description,
      NotificationManager.IMPORTANCE_LOW
    )

    notificationManager = CustomNotificationManager(
      context,
      NOTIFICATION_CHANNEL_ID,
      NOTIFICATION_ID,
      DescriptionAdapter(mediaController),
      notificationListener,
      CustomActionReceiver()
    ).apply {
      // Zero increments until setActions supplies the real skip lengths.
      setControlDispatcher(DefaultControlDispatcher(0L, 0L))
      // The built-in stop, next and previous are off because getCustomActions adds its own
      // versions, gated by the actions and skip flags.
      setUseStopAction(false)
      setUseNextAction(false)
      setUsePreviousAction(false)
      // Play and pause start off; only setActions changes them, and only ever to on.
      setUsePlayPauseActions(false)
      setUseNextActionInCompactView(false)
      setUsePreviousActionInCompactView(false)

      // Links the notification to the media session so the system can present it as media
      // controls.
      setMediaSessionToken(sessionToken)
    }

    notificationManager.setPlaybackPreparer { prepareAndPlay() }
  }

  /**
   * Clears both this reference and the manager's player, so prepareAndPlay and the notification
   * stop using it.
   */
  fun detachPlayer() {
    player = null
    notificationManager.setPlayer(null)
  }

  fun attachPlayer(player: Player) {
    this.player = player
    notificationManager.setPlayer(player)
  }

  fun updateSkipState(canSkipPrevious: Boolean, canSkipNext: Boolean) {
    this.canSkipPrevious = canSkipPrevious
    this.canSkipNext = canSkipNext
    // invalidate() is called after both flags are stored, so anything it reads sees the new values.
    notificationManager.invalidate()
  }

  /**
   * Example: SkipForward(30) with no SkipBackward gives 30000 ms forward and 0 ms back. Each call
   * replaces the previous dispatcher.
   */
  fun setActions(actions: List<PlayerAction>) {
    this.actions = actions
    // Pass the skip increments of the actions, in milliseconds, to the notification manager
    val fastForwardMs = (actions.filterIsInstance<PlayerAction.SkipForward>().firstOrNull()?.seconds ?: 0L) * 1000
    val rewindMs = (actions.filterIsInstance<PlayerAction.SkipBackward>().firstOrNull()?.seconds ?: 0L) * 1000
    notificationManager.setControlDispatcher(DefaultControlDispatcher(fastForwardMs, rewindMs))
    // Turn on the manager's play and pause actions when a pause action is present
    if (this.actions.any { it is PlayerAction.Pause }) {
      notificationManager.setUsePlayPauseActions(true)
    }
  }

  /**
   * KEY_ values name the custom buttons; ACTION_ values are the library's standard action names,
   * so the base manager supplies the play and pause buttons and handles the rewind and
   * fast-forward broadcasts.
   */
  companion object {
    internal const val NOTIFICATION_CHANNEL_ID = "be.zaltator.audio.now_playing"
    private const val NOTIFICATION_ID = 917
    private const val KEY_REWIND = "be.zaltator.player.audio.rewind"
    private const val KEY_REWIND_15 = "be.zaltator.player.audio.rewind15"
    private const val KEY_NEXT = "be.zaltator.player.audio.next"
    private const val KEY_PREVIOUS = "be.zaltator.player.audio.previous"
    private const val KEY_STOP = "be.zaltator.player.audio.stop"
    private const val KEY_FFWD_30 = "be.zaltator.player.audio.ffwd30"
    private const val KEY_FFWD = "be.zaltator.player.audio.ffwd"
    private const val ACTION_PLAY = "com.google.android.exoplayer.play"
    private const val ACTION_PAUSE = "com.google.android.exoplayer.pause"
    private const val ACTION_REWIND = "com.google.android.exoplayer.rewind"
    private const val ACTION_FAST_FORWARD = "com.google.android.exoplayer.ffwd"
  }
}
