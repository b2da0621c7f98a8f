/*
 * Builds one OkHttp client, with a disk cache and an in-memory cookie store, and shares it between
 * two Retrofit instances. One is rooted at the environment's login-services URL and fetches client
 * config. The other is rooted at the login BFF URL and handles auto-login and token refresh. Both
 * decode JSON with the same snake_case Gson. The suspend methods wrap those calls, while the URL
 * builders only assemble strings and make no request.
 */
package app.login.network

import be.zaltator.login.userservices.model.Config
import be.zaltator.login.userservices.model.Env
import be.zaltator.login.userservices.model.VrtLoginResult
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.net.CookieManager

class AuthService(
    env: Env,
    loginBff: String,
    private val clientId: String,
    cacheDir: File,
    enableOkhttpLogging: Boolean
) {

    /**
     * Cookies are held in memory only, so they last as long as this instance; both Retrofit
     * instances see them because they share the client.
     */
    private val cookieManager = CookieManager()
    /**
     * The cache limit is 50 * 1024 * 1024 = 52,428,800 bytes inside cacheDir.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(cacheDir, 50 * 1024 * 1024L))
        .cookieJar(JavaNetCookieJar(cookieManager))
        .apply {
            if (enableOkhttpLogging) {
                // BODY level logs full headers and bodies of every request and response.
                val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
                addInterceptor(logging)
            }
        }
        .build()

    /**
     * Maps a Kotlin field such as refreshToken to the JSON key refresh_token, in both directions.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * Retrofit rejects a base URL that does not end in "/", and relative paths such as
     * ".well-known/config/{client}" resolve against it.
     */
    private val userServicesRetrofit = Retrofit.Builder()
        .baseUrl(env.loginServices)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private val configApi: ConfigApi = userServicesRetrofit.create(ConfigApi::class.java)

    /**
     * toHttpUrl throws IllegalArgumentException for a string that is not an http or https URL, so
     * a bad value fails at construction; the parsed URL also seeds the SSO URL builders.
     */
    private val loginBffUrl = loginBff.toHttpUrl()
    private val loginBffRetrofit = Retrofit.Builder()
        .baseUrl(loginBffUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private val loginBffApi: LoginBffApi = loginBffRetrofit.create(LoginBffApi::class.java)

    /** Perform auto-login with the LoginBFF */
    suspend fun login(hint: String, scopes: List<String>): VrtLoginResult {
        // Scopes are comma-joined, e.g. ["openid","profile"] gives "openid,profile"; an empty list
        // still sends an empty scope.
        return loginBffApi.autoLogin(
            native = true,
            hint = hint,
            scope = scopes.joinToString(",")
        )
    }

    /** Fetch the client's respective config */
    suspend fun fetchConfig(): Config {
        return configApi.fetchConfig(clientId)
    }

    /** Build the profile page URL with the provided hint */
    fun buildProfilePageUrl(env: Env, hint: String?): String {
        // Uses the env passed in, not the constructor's; a null hint adds the bare name
        // "id_token_hint" without "=".
        return env.profilePage
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("id_token_hint", hint)
            .build()
            .toString()
    }

    /** Request a new token combi with the provided refresh token */
    suspend fun refreshTokens(refreshToken: String): VrtLoginResult {
        // Sent as the JSON body {"refresh_token": "..."}.
        val tokenRequest = LoginBffApi.TokenRefreshRequest(
            refreshToken = refreshToken
        )
        return loginBffApi.refreshSession(tokenRequest)
    }

    /** Build the raw SSO login URL */
    fun buildSsoLoginUrl(hint: String, scopes: List<String>): String {
        return loginBffUrl.newBuilder()
            .addPathSegments("sso/login")
            .addQueryParameter("native", "true")
            .addQueryParameter("prompt", "consent")
            .addQueryParameter("id_token_hint", hint)
            .addQueryParameter("scope", scopes.joinToString(","))
            .build()
            .toString()
    }

    /** Build the raw UID SSO login URL */
    fun buildUidSsoLoginUrl(
        uid: String,
        uidSignature: String,
        timestamp: Long,
        scopes: List<String>?
    ): String {
        // Unlike buildSsoLoginUrl, this sends no native or prompt parameter; null scopes become an
        // empty scope value, and the timestamp is written in decimal.
        return loginBffUrl.newBuilder()
            .addPathSegments("sso/login")
            .addQueryParameter("UID", uid)
            .addQueryParameter("UIDSignature", uidSignature)
            .addQueryParameter("signatureTimestamp", timestamp.toString())
            .addQueryParameter("scope", (scopes ?: emptyList()).joinToString(","))
            .build()
            .toString()
    }
}
