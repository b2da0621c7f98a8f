/*
 * Builds the bearer Authorization header, cuts a media id at its first "$", and converts Progress
 * to and from a comma-separated "time,duration,timestamp" string.
 */
package app.player.progress

import be.zaltator.login.userservices.model.VrtTokens
import be.zaltator.player.core.MediaUri

internal fun VrtTokens.authorizationHeader() = "Bearer $accessToken"

internal fun MediaUri.mediaId() = toString().mediaId()

internal fun String.mediaId() = split("$").first()

/**
 * Fewer than three parts throw IndexOutOfBoundsException, and a non-numeric part throws
 * NumberFormatException; format writes the layout read here.
 */
internal fun parseProgress(resumePoint: String): Progress {
    val parts = resumePoint.split(',')
    val timeSec = parts[0].toDouble()
    val durationSec = parts[1].toDouble()
    val timestamp = parts[2].toLong()
    return Progress(timeSec, durationSec, timestamp)
}

internal fun Progress.format(): String {
    return "$time,$duration,$timestamp"
}
