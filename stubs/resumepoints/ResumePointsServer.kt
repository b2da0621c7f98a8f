// Replacement for the resume-points (DDT) service, which can't be reached here (see README).
package stubs.resumepoints

import app.resume.model.ResumePoint
import app.resume.model.ResumePointInput
import app.resume.model.ResumePoints
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves on 127.0.0.1 `GET /resumePoints?max=&from=` (pages of [pageSize] by default, sorted by
 * mediaId; `next` is the mediaId the following page starts from) and `GET`, `POST`, `DELETE
 * /resumePoints/{mediaid}`. Each call needs `Authorization: Bearer <access token>`; [userOf] names
 * the user a token was issued to (null answers 401), and each user has their own [points].
 */
class ResumePointsServer(
    private val userOf: (accessToken: String) -> String?,
    private val pageSize: Int = 20,
    private val clock: () -> Long = System::currentTimeMillis,
    port: Int = 0,
) : AutoCloseable {

    /** The stored points per user, by mediaId. */
    val points = ConcurrentHashMap<String, MutableMap<String, ResumePoint>>()

    /** The titles sent with the points, per user, by mediaId. */
    val titles = ConcurrentHashMap<String, MutableMap<String, String>>()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL, for `Env.Local`'s DDT URL. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/resumePoints") { exchange ->
            exchange.use { route(it) }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let(userOf) ?: return reply(exchange, 401, null)
        val stored = points.getOrPut(user) { ConcurrentHashMap() }
        val mediaId = exchange.requestURI.path.removePrefix("/resumePoints").removePrefix("/")
        if (mediaId.isEmpty()) {
            if (exchange.requestMethod != "GET") return reply(exchange, 405, null)
            val query = exchange.requestURI.query.orEmpty().split("&")
                .map { it.substringBefore("=") to it.substringAfter("=") }.toMap()
            val max = query["max"]?.toIntOrNull() ?: pageSize
            val sorted = stored.values.sortedBy { it.mediaReference }
            val start = query["from"]?.let { from -> sorted.count { it.mediaReference < from } } ?: 0
            val page = sorted.drop(start).take(max)
            val next = sorted.getOrNull(start + max)?.mediaReference
            return reply(exchange, 200, gson.toJsonTree(ResumePoints(page, "")).asJsonObject.apply {
                if (next == null) remove("next") else addProperty("next", next)
            })
        }
        when (exchange.requestMethod) {
            "GET" -> stored[mediaId]?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, null)
            "POST" -> {
                val input = exchange.requestBody.reader().use { gson.fromJson(it, ResumePointInput::class.java) }
                val pct = if (input.durationInSeconds > 0) (input.currentTimeInSeconds * 100 / input.durationInSeconds).toInt() else 0
                val point = ResumePoint(mediaId, input.currentTimeInSeconds, input.durationInSeconds, pct, clock())
                stored[mediaId] = point
                titles.getOrPut(user) { ConcurrentHashMap() }[mediaId] = input.mediaTitle
                reply(exchange, 200, point)
            }
            "DELETE" -> stored.remove(mediaId)?.let {
                titles[user]?.remove(mediaId)
                reply(exchange, 200, it)
            } ?: reply(exchange, 404, null)
            else -> reply(exchange, 405, null)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        if (bytes == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() = server.stop(0)
}
