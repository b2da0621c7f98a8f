/*
 * Gson-mapped login response holding a success flag, error texts, tokens and user info; absent
 * JSON keys leave fields null.
 */
package be.zaltator.login.userservices.model

import com.google.gson.annotations.SerializedName

data class VrtLoginResult(val success: Boolean?,
                          val error: String?,
                          val errorDescription: String?,
                          val tokens: VrtTokens?,
                          @SerializedName("userInfo")
                          val userInfo: UserInfo?
)
