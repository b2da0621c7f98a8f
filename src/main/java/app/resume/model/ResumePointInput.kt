/*
 * Gson body for saving progress, in seconds, with mediaTitle sent under the key "gdpr".
 */
package app.resume.model

import com.google.gson.annotations.SerializedName

data class ResumePointInput(@field:SerializedName("at") val currentTimeInSeconds: Double,
                            @field:SerializedName("total") val durationInSeconds: Double,
                            @field:SerializedName("gdpr") val mediaTitle: String)
