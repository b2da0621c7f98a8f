package app.mediabrowser

/**
 * The brand whose items the catalog API lists.
 */
data class Brand(val id: String)
