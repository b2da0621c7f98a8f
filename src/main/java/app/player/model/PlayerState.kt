package app.player.model

import be.zaltator.mobile.lib.data.MediaInfo

/**
 * Only Playing, Ended and Loaded carry data; the other states are singletons, so compare them with is
 * or ==.
 */
sealed class PlayerState {
    object Uninitialized                              : PlayerState()
    object Buffering                                  : PlayerState()
    object Closed                                     : PlayerState()
    object Preparing                                  : PlayerState()
    object Idle                                       : PlayerState()
    object Paused                                     : PlayerState()
    data class Playing(val duration: Double?)         : PlayerState()
    data class Ended(val willAutoPlayNextTrack: Boolean)      : PlayerState()
    data class Loaded(val duration: Double?, val mediaInfo: MediaInfo?, val willAutoPlay: Boolean): PlayerState()
}
