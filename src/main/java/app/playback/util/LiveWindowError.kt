package app.playback.util

import f.f.b.b.a1
import f.f.b.b.y2.n_2

/**
 * True only when b is 0 and some cause in the chain starting at g() is an n_2.
 */
fun a1.isBehindLiveWindow(): Boolean {
    if (b != 0) return false
    var cause: Throwable? = g()
    while (cause != null) {
        if (cause is n_2) {
            return true
        }
        cause = cause?.cause
    }
    return false
}
