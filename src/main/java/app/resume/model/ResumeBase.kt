/*
 * Sealed parent for resume results, of which EmptyResume is one.
 */
package app.resume.model

sealed class ResumeBase
