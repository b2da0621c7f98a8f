/*
 * Test doubles for the video tests. They include a loopback MockWebServer that is its own
 * dispatcher, canned JSON helpers, a wait that drives the main looper, a default argument map and
 * a lookup of an activity's PlayerView. Building LocalMediaServices starts the server at once. Its
 * env points Env.Local at the server root and at "/ddt/". waitFor alternates idling the main
 * looper with short sleeps, so work finished on OkHttp's threads reaches the main thread.
 */
package be.zaltator.player.lib

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.core.view.children
import be.zaltator.mobile.lib.model.Env
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Media services for the video tests on 127.0.0.1: `POST tokens` and `GET videos/{ref}` with the
 * queued answers (the last one repeats).
 */
class LocalMediaServices(vararg videoAnswers: MockResponse) : Dispatcher() {
    /**
     * Needs at least one answer, because with none, first() throws.
     */
    private val answers = ArrayDeque(videoAnswers.toList())
    val videoRequests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().also {
        // The dispatcher is set before start, so the first request is already routed to dispatch.
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val env = Env.Local(server.url("/").toString(), server.url("/ddt/").toString())

    override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.method == "POST" && request.path == "/tokens" ->
            json("""{"vrtPlayerToken":"tok-1","expirationDate":"2099-01-01T00:00:00Z"}""")
        request.path!!.startsWith("/videos/") -> {
            // Every video request is recorded, including ones answered with an error, so tests can
            // count them.
            videoRequests += request
            // The answer is removed only while more than one remains. With the answers (500, 403,
            // ok), requests one, two and three get 500, 403 and ok, and every later request gets
            // ok again. The lock guards against concurrent dispatch.
            synchronized(answers) { if (answers.size > 1) answers.removeFirst() else answers.first() }
        }
        else -> MockResponse().setResponseCode(404)
    }
}

/**
 * Carries an HLS and an MPEG-DASH target, a DRM token and a duration of 45000.
 */
const val MEDIA_JSON = """{"title":"News","posterImageUrl":"https://img.example/orig/poster.jpg","duration":45000,
    "drm":"drm-tok","targetUrls":[{"type":"hls","url":"https://cdn.example/v.m3u8"},{"type":"mpeg_dash","url":"https://cdn.example/v.mpd"}]}"""

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper until the condition holds (HTTP runs on OkHttp's threads). */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        // After 5 s of the condition staying false, check throws IllegalStateException("timed
        // out").
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Every key is present, with null where unset, and includes an ad block. Only mediaUri can be
 * overridden.
 */
fun videoArgs(mediaUri: String = "vrtmediareference://pbs-pub-1") = mapOf(
    "mediaUri" to mediaUri, "context" to null, "environment" to "staging", "shouldLog" to false,
    "autoPlay" to true, "webExclusive" to false, "paid" to false, "chromeless" to false,
    "showUiOnlyInFullscreen" to false, "startInPip" to false, "skin" to "vrt.css", "language" to "nl",
    "clientCode" to "app@android", "identityToken" to null, "metaData" to null,
    "ad" to mapOf("mrssId" to "cms-1", "adUnitId" to "/1/news", "customerId" to "pp-1", "consent" to "CONSENT"),
)

/**
 * Takes the first PlayerView among the direct children of the content root, and throws if there is
 * none.
 */
fun Activity.playerView() = findViewById<ViewGroup>(android.R.id.content).children.filterIsInstance<PlayerView>().first()
