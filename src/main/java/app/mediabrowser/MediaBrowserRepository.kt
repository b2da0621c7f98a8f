/*
 * Builds a Retrofit client for the catalog with Gson conversion and returns the brand's item list
 * as an unexecuted Call, so the caller decides whether to run it synchronously or enqueue it.
 */
package app.mediabrowser

import be.zaltator.player.lib.mediabrowser.data.ApiItem
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Reads the [brand]'s item tree from the catalog API of [env].
 */
class MediaBrowserRepository(env: Environment, private val brand: Brand) {

    /**
     * Retrofit throws here if catalogUrl's path does not end with a slash.
     */
    private val catalogService = Retrofit.Builder()
        .baseUrl(env.catalogUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CatalogService::class.java)

    fun fetchItems(): Call<List<ApiItem>> = catalogService.getItems(brand.id)

    private interface CatalogService {
        @GET("brands/{brand}/items")
        fun getItems(@Path("brand") brand: String): Call<List<ApiItem>>
    }
}
