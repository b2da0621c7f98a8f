package app.playback.util

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.BehindLiveWindowException

/**
 * True only when the type is TYPE_SOURCE (0) and some cause in the chain starting at the source
 * exception is a BehindLiveWindowException.
 */
fun ExoPlaybackException.isBehindLiveWindow(): Boolean {
    if (type != ExoPlaybackException.TYPE_SOURCE) return false
    var cause: Throwable? = sourceException
    while (cause != null) {
        if (cause is BehindLiveWindowException) {
            return true
        }
        cause = cause.cause
    }
    return false
}
