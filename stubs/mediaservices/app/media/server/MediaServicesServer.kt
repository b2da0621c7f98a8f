// Working replacement for the media services server, for local runs and tests: issues player tokens
// (POST tokens), answers media info for the items it holds (GET videos/{mediaReference}), and serves
// a generated WAV tone and a PNG poster so playback and artwork can run from URLs.
package app.media.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Runs on 127.0.0.1 at a free port; [baseUrl] is the media services URL to put in Env.Local.
 */
class MediaServicesServer(port: Int = 0) {

    /** A media item; [errorCode] (a MediaApi.ErrorCode name) makes every request for it fail. */
    data class Item(
        val title: String? = null,
        val shortDescription: String? = null,
        val posterImageUrl: String? = null,
        val durationMs: Int? = null,
        val drm: String? = null,
        val targetUrls: List<Pair<String, String>> = emptyList(),
        val errorCode: String? = null,
        val requiresIdentity: Boolean = false
    )

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val items = ConcurrentHashMap<String, Item>()
    /** Issued player tokens and the identity each was issued for ("" without one). */
    private val tokens = ConcurrentHashMap<String, String>()

    /** Paths of the requests served, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** A tone of [seconds] seconds. */
    fun audioUrl(seconds: Int = 3) = "${baseUrl}audio/tone-$seconds.wav"

    fun imageUrl(name: String = "poster") = "${baseUrl}images/$name.png"

    fun put(mediaReference: String, item: Item) {
        items[mediaReference] = item
    }

    fun start() = apply {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            try {
                route(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "application/json", error("UNKNOWN", e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/').split('/')
        when {
            exchange.requestMethod == "POST" && path == listOf("tokens") -> issueToken(exchange)
            exchange.requestMethod == "GET" && path.size == 2 && path[0] == "videos" -> mediaInfo(exchange, path[1])
            path.size == 2 && path[0] == "audio" -> {
                val seconds = path[1].removePrefix("tone-").removeSuffix(".wav").toIntOrNull() ?: 3
                send(exchange, 200, "audio/wav", wav(seconds))
            }
            path.size == 2 && path[0] == "images" -> send(exchange, 200, "image/png", png())
            else -> send(exchange, 404, "application/json", error("UNKNOWN", "No route"))
        }
    }

    private fun issueToken(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val identity = gson.fromJson(body, JsonObject::class.java)?.get("identityToken")
            ?.takeUnless { it.isJsonNull }?.asString
        val token = UUID.randomUUID().toString()
        tokens[token] = identity ?: ""
        val json = JsonObject().apply {
            addProperty("vrtPlayerToken", token)
            addProperty("expirationDate", iso(Date(System.currentTimeMillis() + 3_600_000)))
        }
        send(exchange, 200, "application/json", json.toString().toByteArray())
    }

    private fun mediaInfo(exchange: HttpExchange, mediaReference: String) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').mapNotNull {
            it.split('=', limit = 2).takeIf { kv -> kv.size == 2 }?.let { kv -> kv[0] to kv[1] }
        }.toMap()
        val identity = query["vrtPlayerToken"]?.let { tokens[it] }
        val item = items[mediaReference]
        when {
            identity == null -> send(exchange, 401, "application/json", error("UNKNOWN", "Unknown player token"))
            item == null -> send(exchange, 404, "application/json", error("CONTENT_CURRENTLY_UNAVAILABLE", "Unknown item"))
            item.errorCode != null -> send(exchange, 403, "application/json", error(item.errorCode, item.errorCode))
            item.requiresIdentity && identity.isEmpty() ->
                send(exchange, 401, "application/json", error("CONTENT_REQUIRES_AUTHENTICATION", "Sign in first"))
            else -> {
                val json = JsonObject().apply {
                    addProperty("title", item.title)
                    addProperty("shortDescription", item.shortDescription)
                    addProperty("posterImageUrl", item.posterImageUrl)
                    addProperty("duration", item.durationMs)
                    addProperty("drm", item.drm)
                    add("targetUrls", gson.toJsonTree(item.targetUrls.map { mapOf("type" to it.first, "url" to it.second) }))
                }
                send(exchange, 200, "application/json", json.toString().toByteArray())
            }
        }
    }

    private fun error(code: String, message: String) =
        JsonObject().apply { addProperty("code", code); addProperty("message", message) }.toString().toByteArray()

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun iso(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(date)

    /** A 440 Hz sine tone as a RIFF/WAVE file, G.711 mu-law (8 kHz mono, one byte a sample). */
    private fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val buffer = ByteBuffer.allocate(46 + samples).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(38 + samples).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(18).putShort(7).putShort(1).putInt(rate).putInt(rate)
            .putShort(1).putShort(8).putShort(0)
        buffer.put("data".toByteArray()).putInt(samples)
        for (i in 0 until samples) buffer.put(muLaw((sin(2 * PI * 440 * i / rate) * 8000).toInt()))
        return buffer.array()
    }

    private fun muLaw(pcm: Int): Byte {
        val sign = if (pcm < 0) 0x80 else 0
        val magnitude = minOf(kotlin.math.abs(pcm), 32635) + 0x84
        var exponent = 7
        while (exponent > 0 && magnitude and (0x4000 shr (7 - exponent)) == 0) exponent--
        val mantissa = (magnitude shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    /** A 64x64 solid square. */
    private fun png(): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0x3366CC)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
