package app.resume.model

/**
 * The resume points could not be synced; reason says why.
 */
data class SyncError(val reason: String) : ResumeBase()
