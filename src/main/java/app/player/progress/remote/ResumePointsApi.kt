/*
 * Retrofit declaration of the resume-points service: list all resume points, or fetch, save and
 * delete one by media id. Every call takes the full Authorization header value from the caller,
 * such as the string built by authorizationHeader.
 */
package app.player.progress.remote

import app.resume.model.ResumePoint
import app.resume.model.ResumePointInput
import app.resume.model.ResumePoints
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ResumePointsApi {
    /**
     * A null max or from leaves that query parameter out of the request URL.
     */
    @Headers("accept: application/json")
    @GET("/resumePoints")
    suspend fun getResumePoints(
        @Header("Authorization") bearerToken: String,
        @Query("max") max: Int? = null,
        @Query("from") from: String? = null
    ): Response<ResumePoints>

    /**
     * Returning Response instead of the body means a non-2xx status comes back as a value to check
     * rather than as an exception.
     */
    @GET("/resumePoints/{mediaid}")
    suspend fun getResumePoint(
        @Header("Authorization") bearerToken: String,
        @Path("mediaid") mediaId: String
    ): Response<ResumePoint>

    @POST("/resumePoints/{mediaid}")
    suspend fun saveResumePoint(
        @Header("Authorization") bearerToken: String,
        @Path("mediaid") mediaId: String,
        @Body input: ResumePointInput
    ): Response<ResumePoint>

    /**
     * The mediaid path segment is URL-encoded by Retrofit, so a media id keeps any reserved
     * characters.
     */
    @DELETE("/resumePoints/{mediaid}")
    suspend fun deleteResumePoint(
        @Header("Authorization") bearerToken: String,
        @Path("mediaid") mediaId: String
    ): Response<ResumePoint>
}
