package app.player.progress

import be.zaltator.login.userservices.model.VrtTokens
import be.zaltator.player.core.MediaUri

internal fun authorizationHeader(tokens: VrtTokens) = "Bearer ${tokens.accessToken}"

internal fun mediaIdFromUri(uri: MediaUri) = mediaIdFromString(uri.toString())

/**
 * Keeps the text before the first "$". A value without "$" is returned whole.
 */
internal fun mediaIdFromString(value: String) = value.split("$").first()

/**
 * Expects "time,duration,timestamp", e.g. "12,1800,5". Fewer parts throw
 * IndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
 */
internal fun parseProgress(resumePoint: String): Progress {
    val parts = resumePoint.split(',')
    val timeSec = parts[0].toDouble()
    val durationSec = parts[1].toDouble()
    val timestamp = parts[2].toLong()
    return Progress(timeSec, durationSec, timestamp)
}

/**
 * Doubles print with a decimal point, e.g. "12.0,1800.0,5".
 */
internal fun formatProgress(progress: Progress): String {
    return "${progress.time},${progress.duration},${progress.timestamp}"
}
