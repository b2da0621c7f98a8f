/*
 * Downloads an image with a blocking OkHttp call and decodes the body into a Bitmap, giving null
 * when there is no body or decoding fails.
 */
package app.image.loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.closeQuietly

class BitmapLoader(private val client: OkHttpClient) {

    fun loadBitmap(url: String): Bitmap? {
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        val bitmap = response.body?.let {
            BitmapFactory.decodeStream(it.byteStream())
        }
        // Closed only after decoding, because the byte stream reads from the open response.
        response.closeQuietly()
        return bitmap
    }
}
