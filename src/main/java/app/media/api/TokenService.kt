/*
 * Posts an identity token as the request body to the tokens endpoint and returns the raw Response.
 */
package app.media.api

import be.zaltator.mobile.lib.data.IdentityToken
import be.zaltator.mobile.lib.data.Token

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface TokenService {
    @POST("tokens")
    suspend fun token(@Body identityToken: IdentityToken?): Response<Token>
}
