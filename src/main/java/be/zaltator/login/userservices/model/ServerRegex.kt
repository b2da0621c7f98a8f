package be.zaltator.login.userservices.model

// Strips the leading and trailing slashes around the server's regex
internal fun String.sanitizeServerRegex(): String {
    // Repeated slashes are all trimmed too, so "//ab//" becomes "ab".
    return trimStart('/').trimEnd('/')
}
