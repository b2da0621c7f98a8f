package app.player.model

/**
 * Has no members. It is handed to listeners together with PlayerUpdate.MediaErrorUpdate.
 */
interface RetryPlaybackController
