/*
 * Describes the two BFF calls that Retrofit turns into requests: a GET carrying hint and scopes as
 * query parameters, and a POST carrying the refresh token as a JSON body. Both decode into the
 * login result.
 */
package app.login.network

import be.zaltator.login.userservices.model.VrtLoginResult
import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/** Retrofit interface for fetching the login retrieved tokens */
interface LoginBffApi {

    @Headers("Accept: application/json")
    @GET("sso/autologin")
    suspend fun autoLogin(
        @Query("native") native: Boolean,
        @Query("id_token_hint") hint: String,
        @Query("scope") scope: String
    ) : VrtLoginResult

    @POST("sso/refresh")
    suspend fun refreshSession(@Body tokenRequest: TokenRefreshRequest): VrtLoginResult

    data class TokenRefreshRequest(
        @SerializedName("refresh_token") val refreshToken: String
    )
}
