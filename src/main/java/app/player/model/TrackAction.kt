/*
 * Two playlist commands, moving to the next or the previous track.
 */
package app.player.model

/**
 * Commands for the player, delivered to listeners inside PlayerUpdate.ActionUpdate.
 */
sealed class TrackAction {
    object NextTrack : TrackAction()
    object PreviousTrack : TrackAction()

}
