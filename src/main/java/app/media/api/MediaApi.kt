/*
 * Fetches media info for a media reference from a Retrofit-backed service, first obtaining a
 * player token and passing it as a query parameter. getMediaInfo calls fetchToken, then the video
 * endpoint, then parseResponse, which turns an error body into a MediaServiceException. The token
 * and the environment and identity it was fetched for live in the companion object, so every
 * MediaApi instance shares them. The last media info and its request key are cached per instance.
 * The HTTP client and its logging interceptor are also shared.
 */
package app.media.api

import be.zaltator.mobile.lib.data.IdentityToken
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.Token
import be.zaltator.mobile.lib.model.Env

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MediaApi(private val env: Env, logBody: Boolean) {

    init {
        // The interceptor is shared, so the level set by the most recently constructed instance
        // applies to requests from all instances.
        loggingInterceptor.level = if (logBody) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Constant names are matched by exact text against the code field of an error body.
     */
    enum class ErrorCode {
        UNKNOWN,
        CONTENT_AVAILABLE_ONLY_IN_BE,
        CONTENT_UNAVAILABLE_VIA_PROXY,
        CONTENT_CURRENTLY_UNAVAILABLE,
        CONTENT_IS_AGE_RESTRICTED,
        CONTENT_AVAILABLE_ONLY_FOR_BE_RESIDENTS,
        CONTENT_AVAILABLE_ONLY_FOR_BE_RESIDENTS_AND_EXPATS,
        CONTENT_REQUIRES_AUTHENTICATION
    }

    class MediaServiceException : Exception() {
        /**
         * Declared as a var so Gson can fill it from the error body's message field; it stays null
         * when the body has none.
         */
        override var message: String? = null

        @SerializedName("code")
        private var errorCode: String? = null

        fun getCode(): String? = errorCode

        // Codes that match no known constant map to UNKNOWN
        fun getErrorType(): ErrorCode = ErrorCode.values().firstOrNull { it.name == getCode() }
                ?: ErrorCode.UNKNOWN

        /**
         * The when is exhaustive over ErrorCode, so adding a constant requires adding a message
         * here.
         */
        fun getUserMessage(): String = when (getErrorType()) {
            ErrorCode.CONTENT_UNAVAILABLE_VIA_PROXY -> "We hebben gedetecteerd dat je een proxy gebruikt. Jammer genoeg is dit niet toegelaten."
            ErrorCode.CONTENT_CURRENTLY_UNAVAILABLE -> "Deze video is tijdelijk onbeschikbaar."
            ErrorCode.CONTENT_IS_AGE_RESTRICTED -> "Je bent niet oud genoeg om deze video te mogen zien."
            ErrorCode.CONTENT_AVAILABLE_ONLY_FOR_BE_RESIDENTS -> "Om deze video te zien moet je in België wonen."
            ErrorCode.CONTENT_AVAILABLE_ONLY_FOR_BE_RESIDENTS_AND_EXPATS -> "Om deze video te zien moet je in België wonen of de Belgische identiteit hebben."
            ErrorCode.CONTENT_REQUIRES_AUTHENTICATION -> "Om deze video te bekijken moet je aangemeld zijn."
            ErrorCode.CONTENT_AVAILABLE_ONLY_IN_BE -> "Voor sommige programma's heeft de NBX enkel de rechten voor de Belgische markt."
            ErrorCode.UNKNOWN -> "Onbekend error"
        }
    }

    /**
     * Each instance builds its own Retrofit but reuses the shared client and Gson converter; the
     * base URL comes from the environment.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(env.mediaServicesUrl)
            .client(httpClient)
            .addConverterFactory(converterFactory)
            .build()

    private val tokenService: TokenService by lazy { retrofit.create(TokenService::class.java) }
    private val mediaInfoService: MediaInfoService by lazy { retrofit.create(MediaInfoService::class.java) }

    /**
     * Hold the last result and its (mediaReference, client) key; environment and identity are
     * checked through the companion's cached values instead.
     */
    private var cachedMediaInfo: MediaInfo? = null
    private var cachedRequest: Pair<String, String?>? = null

    /**
     * A repeated call with the same reference and client returns the stored info with no network
     * call, but only if the last token fetch used this environment and identity.
     */
    suspend fun getMediaInfo(mediaReference: String, identity: String?, client: String?): MediaInfo {
        // The cached media info is reused for the same media reference and client while
        // environment and identity are unchanged
        cachedMediaInfo?.let { if (isCached(identity) && cachedRequest == (mediaReference to client)) return it }

        val token = fetchToken(identity)
        val response = mediaInfoService.getMediaInfo(mediaReference, token.vrtPlayerToken, client)

        // The cache is updated only after parsing succeeds, so a thrown error leaves the previous
        // entry in place.
        return parseResponse(response).also { cachedMediaInfo = it; cachedRequest = mediaReference to client }
    }

    // A missing body with an error body is decoded and thrown as MediaServiceException
    private fun <T> parseResponse(response: Response<T>?) = response?.body() ?: run {
        // A null response, or one with neither body nor error body, ends in a plain IOException.
        response?.errorBody()?.string()?.let { throw gson.fromJson(it, MediaServiceException::class.java) } ?: throw IOException()
    }

    /**
     * Throws IllegalArgumentException when the response or its body is null, so a failed token
     * call caches nothing.
     */
    private fun <T : Any> requireBody(response: Response<T>?) = requireNotNull(response?.body())

    /**
     * Env is compared with equals, and two null identities count as a match.
     */
    private fun isCached(identity: String?) = env == cachedEnv && identity == cachedIdentity

    private suspend fun fetchToken(identity: String?): Token {
        // A cached token is reused only while environment and identity match and the token reports
        // itself fresh.
        cachedToken?.let { if (isCached(identity) && it.isFresh) return it }

        val identityToken = IdentityToken(identity)
        val response = tokenService.token(identityToken)

        return requireBody(response).also {
            cachedToken = it
            cachedEnv = env
            cachedIdentity = identity
        }
    }

    companion object {
        private val gson = Gson()
        private val converterFactory = GsonConverterFactory.create(gson)
        private val loggingInterceptor = HttpLoggingInterceptor()
        private val httpClient = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()
        /**
         * A fetch by any instance replaces the token that the other instances would reuse.
         */
        private var cachedToken: Token? = null
        private var cachedEnv: Env? = null
        private var cachedIdentity: String? = null
    }
}
