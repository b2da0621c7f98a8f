// Replacement of the push gateway (own code, JDK HTTP server on 127.0.0.1): accepts device
// registrations as the app posts them and keeps the latest one per device id, and records the
// arrival reports of shown pushes (GET .../push/<pushId>/arrived under any backend root).
package pushgateway

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PushGatewayServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val registrations = ConcurrentHashMap<String, JsonObject>()
    private val arrived = CopyOnWriteArrayList<String>()
    private val arrivalPath = Regex(".*/push/([^/]+)/arrived")

    /** The push ids whose arrival was reported, in order. */
    val arrivals: List<String> get() = arrived

    /** POST a registration here; GET [registrationUrl]/<deviceId> reads the latest one back. */
    val registrationUrl: String get() = "http://127.0.0.1:${server.address.port}/registrations"

    init {
        server.createContext("/registrations") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.createContext("/") { exchange ->
            val pushId = arrivalPath.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            if (exchange.requestMethod == "GET" && pushId != null) {
                arrived += pushId
                exchange.sendResponseHeaders(204, -1)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    /** The latest registration of a device: {"token":{"fcm","deviceId","adobe"},"channels":[...]}. */
    fun latest(deviceId: String): JsonObject? = registrations[deviceId]

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        when (exchange.requestMethod) {
            "POST" -> {
                val body = exchange.requestBody.reader().readText()
                val registration = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                val token = registration?.getAsJsonObject("token")
                val deviceId = token?.get("deviceId")?.asString
                if (deviceId.isNullOrEmpty() || token.get("fcm")?.asString.isNullOrEmpty() ||
                    registration.get("channels")?.isJsonArray != true
                ) {
                    exchange.sendResponseHeaders(400, -1)
                    return
                }
                registrations[deviceId] = registration
                exchange.sendResponseHeaders(204, -1)
            }
            "GET" -> {
                val found = registrations[exchange.requestURI.path.substringAfterLast('/')]
                if (found == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    val bytes = found.toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }
}
