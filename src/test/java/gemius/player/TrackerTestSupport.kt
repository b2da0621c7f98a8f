/*
 * Shared support for the tracker tests. HitCollector is a loopback HTTP server that queues every
 * request as a Hit. playerRun lists the updates of a 600-second run. trackAll hands those updates
 * to each registered tracker factory. mediaInfo builds MediaInfo with the defaults the tests
 * assert against. Hits arrive on server threads, so take and more poll the blocking queue with
 * timeouts.
 */
package gemius.player

import app.player.model.PlayerConfiguration
import app.player.model.AnalyticsEvent
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.model.TrackAction
import app.player.model.TrackerRegistry
import be.zaltator.mobile.lib.data.MediaInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** Local hit collector for the tests: records each request's path, query parameters and user agent, in order. */
class HitCollector : AutoCloseable {
    data class Hit(val path: String, val params: Map<String, String>, val userAgent: String?)

    /**
     * A blocking queue, so take can wait for hits sent asynchronously by the tracker.
     */
    private val hits = LinkedBlockingQueue<Hit>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            hits.add(Hit(exchange.requestURI.path, params, exchange.requestHeaders.getFirst("User-Agent")))
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Each of the count polls waits up to 5 s. The error reports how many hits had arrived, for
     * example "only 3 of 11 hits arrived".
     */
    fun take(count: Int): List<Hit> = List(count) { hits.poll(5, TimeUnit.SECONDS) ?: error("only $it of $count hits arrived") }

    /** Whether another hit arrives within a short wait. */
    fun more(): Boolean = hits.poll(300, TimeUnit.MILLISECONDS) != null

    override fun close() = server.stop(0)
}

/** A 10-minute item loaded, played, buffered, seeked, interrupted by an ad, skipped, ended and closed. */
fun playerRun(c: PlayerConfiguration, info: MediaInfo) = listOf(
    PlayerUpdate.StateUpdated(PlayerState.Loaded(600.0, info, true), c),
    PlayerUpdate.StateUpdated(PlayerState.Playing(600.0), c),
    PlayerUpdate.StateUpdated(PlayerState.Buffering, c),
    PlayerUpdate.AnalyticsUpdate(AnalyticsEvent.SeekEnd(0.0), c),
    PlayerUpdate.TimeUpdate(12.4, 600.0, c),
    PlayerUpdate.StateUpdated(PlayerState.Paused, c),
    PlayerUpdate.AnalyticsUpdate(AnalyticsEvent.SeekEnd(30.0), c),
    PlayerUpdate.AdPlayUpdate(c, "ad-1", 15.0, 1, 2),
    PlayerUpdate.StateUpdated(PlayerState.Playing(600.0), c),
    PlayerUpdate.AdEndedUpdate(c),
    PlayerUpdate.StateUpdated(PlayerState.Playing(600.0), c),
    PlayerUpdate.ActionUpdate(TrackAction.NextTrack, c),
    PlayerUpdate.StateUpdated(PlayerState.Ended(false), c),
    PlayerUpdate.StateUpdated(PlayerState.Paused, c),
    PlayerUpdate.StateUpdated(PlayerState.Closed, c),
)

/** Hands each update to every registered factory's tracker, as the player does. */
fun trackAll(updates: List<PlayerUpdate>) = updates.forEach { update ->
    TrackerRegistry.trackers.forEach { it.createTracker(RuntimeEnvironment.getApplication(), update.configuration)(update) }
}

/**
 * The default of 600000 ms equals the 600.0 seconds used in playerRun.
 */
fun mediaInfo(durationMs: Int? = 600_000, skinType: String? = "vod", channelId: String? = "vualto_radio1") =
    MediaInfo(channelId, "Own title", null, null, durationMs, null, skinType, null, null, emptyList())
