/*
 * Singleton standing for the absence of any resume point.
 */
package app.resume.model

object EmptyResume : ResumeBase()
