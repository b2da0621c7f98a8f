// Part of the Gemius SDK stand-in: sends hits as HTTP GET requests, one after another, off the caller's thread.
package com.gemius.sdk

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

internal object HitSender {

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Sends GET host/path?params; a host without scheme gets https. Null values are left out.
     * Hits keep their order; a failed hit is logged and dropped.
     */
    fun send(host: String, path: String, params: Map<String, String?>, userAgent: String?) {
        val base = (if (host.contains("://")) host else "https://$host").trimEnd('/')
        val query = params.filterValues { it != null }.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val url = "$base/$path?$query"
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                val code = connection.responseCode
                connection.disconnect()
                if (Config.loggingEnabled) Log.d("GemiusSdk", "hit $url -> $code")
            } catch (e: Exception) {
                Log.w("GemiusSdk", "hit $url failed", e)
            }
        }
    }
}
