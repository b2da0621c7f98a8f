/*
 * Holds a shared regex matching one whitespace or newline character.
 */
package app.mediabrowser

object TextPatterns {
    val whitespace = Regex("\\s|\\n")
}
