package app.login.network

import be.zaltator.login.userservices.model.Config
import retrofit2.http.GET
import retrofit2.http.Path

/** Retrofit interface for fetching the client applicable config */
interface ConfigApi {
    /**
     * Relative path, resolved under the Retrofit base URL; client becomes one encoded path
     * segment.
     */
    @GET(".well-known/config/{client}")
    suspend fun fetchConfig(@Path("client") client: String): Config
}
