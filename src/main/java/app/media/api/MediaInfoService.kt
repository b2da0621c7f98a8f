/*
 * Retrofit interface for the video endpoint; it returns the raw Response so callers can read the
 * error body themselves.
 */
package app.media.api

import be.zaltator.mobile.lib.data.MediaInfo

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MediaInfoService {
    @GET("videos/{mediaReference}")
    suspend fun getMediaInfo(@Path("mediaReference") mediaReference: String, @Query("vrtPlayerToken") vrtPlayerToken: String?, @Query("client") client: String?): Response<MediaInfo>
}
