package app.mediabrowser

/**
 * Where the media browser's catalog API is; a setting gives the URL.
 */
data class Environment(val catalogUrl: String)
