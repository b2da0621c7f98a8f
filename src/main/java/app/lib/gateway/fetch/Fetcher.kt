/*
 * Sends a push gateway registration as a JSON POST over OkHttp and reduces the outcome to a
 * boolean. The endpoint is read from registrationUrl when create runs, so a later change to it
 * only reaches instances created afterwards.
 */
package app.lib.gateway.fetch

import be.zaltator.vrt_push_gateway.networking.TokenRegistration
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Client of the push gateway: posts a device registration as JSON.
 */
class Fetcher private constructor(private val client: OkHttpClient, private val url: String) {

    /**
     * True when the gateway accepts the registration (2xx). A network failure gives false, so the
     * caller can retry.
     */
    suspend fun register(registration: TokenRegistration): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .post(Gson().toJson(registration).toRequestBody("application/json".toMediaType()))
            .build()
        try {
            // use closes the response; a non-2xx status gives false without throwing, and only
            // IOException is caught, so other exceptions reach the caller.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        /**
         * Registration endpoint of the gateway; a local run points it at its own server.
         */
        var registrationUrl = "https://push-gateway.news.example/registrations"

        fun create() = Fetcher(OkHttpClient(), registrationUrl)
    }
}
