/*
 * One Gson response holding resume points and a next string.
 */
package app.resume.model

import com.google.gson.annotations.SerializedName

data class ResumePoints(@field:SerializedName("items") val items: List<ResumePoint>,
                      @field:SerializedName("next") val next: String)
