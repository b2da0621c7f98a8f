// Replacement for the media browser's catalog API, which can't be reached here (see README).
package stubs.catalog

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves on 127.0.0.1, at `GET brands/{brand}/items`, the item tree (JSON, as ApiItem reads it)
 * that it holds for each brand; an unknown brand answers 404.
 */
class CatalogServer(private val itemsByBrand: Map<String, String>, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL, for the media browser's Environment. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/brands/") { exchange ->
            val brand = exchange.requestURI.path.removePrefix("/brands/").removeSuffix("/items")
            val body = itemsByBrand[brand]?.toByteArray()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
