/*
 * Builds a Retrofit instance against the environment's ddtUrl and exposes ResumePointsApi through
 * it. The Gson converter, logging interceptor and OkHttpClient live in the companion object, so
 * every client instance shares them.
 */
package app.player.progress.remote

import be.zaltator.mobile.lib.model.Env
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** HTTP client for the resume-points (playback progress) service. */
class ResumePointsClient(env: Env, enableDebugLogs: Boolean) {
    private val retrofit: Retrofit

    /**
     * Created on first access; by then init has already assigned retrofit.
     */
    val api by lazy {
        retrofit.create(ResumePointsApi::class.java)
    }

    init {
        // The interceptor is shared, so each new client sets the log level for all instances, and
        // the most recently constructed one wins.
        loggingInterceptor.level =
            if (enableDebugLogs) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        // Retrofit requires the base URL to end with "/" and throws IllegalArgumentException
        // otherwise.
        retrofit = Retrofit.Builder()
            .baseUrl(env.ddtUrl)
            .client(httpClient)
            .addConverterFactory(jsonFactory)
            .build()
    }

    companion object {
        private val serializer = Gson()
        private val jsonFactory = GsonConverterFactory.create(serializer)

        // The bearer token is kept out of debug logs.
        private val loggingInterceptor = HttpLoggingInterceptor().apply {
            redactHeader("Authorization")
        }
        private val httpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()
    }
}
