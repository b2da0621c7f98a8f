/*
 * Gson model of a stored resume point. Short JSON keys map onto descriptive backing fields, and
 * the position and duration are in seconds.
 */
package app.resume.model

import com.google.gson.annotations.SerializedName

data class ResumePoint(@field:SerializedName("mediaId") val mediaReference: String,
                       @field:SerializedName("at") val currentTimeInSeconds: Double,
                       @field:SerializedName("total") val durationInSeconds: Double,
                       @field:SerializedName("pct") val percentageCompleted: Int,
                       @field:SerializedName("updated") val timestamp: Long)
