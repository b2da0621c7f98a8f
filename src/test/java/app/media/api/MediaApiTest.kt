/*
 * Checks MediaApi against a local MediaServicesServer. Media info is fetched with a token, and
 * that token is reused across instances for the same environment and identity. Error bodies become
 * MediaServiceExceptions. The server keeps every request path in order in server.requests, so the
 * tests can tell which calls went over the wire and which came from a cache.
 */
package app.media.api

import app.media.server.MediaServicesServer
import be.zaltator.mobile.lib.model.Env
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaApiTest {
    /**
     * The server starts when the test instance is built, and JUnit builds a new instance for every
     * test, so each test gets its own server and its own request log.
     */
    private val server = MediaServicesServer().start()
    /**
     * Both URLs of the environment point at the same local server.
     */
    private val env = Env.Local(server.baseUrl, server.baseUrl)

    @After
    fun tearDown() = server.stop()

    @Test
    fun mediaInfoAndTokensAreCachedPerEnvironmentAndIdentity() = runBlocking {
        server.put("a", MediaServicesServer.Item(title = "A", durationMs = 5000, targetUrls = listOf("mp3" to server.audioUrl())))
        server.put("b", MediaServicesServer.Item(title = "B"))
        val api = MediaApi(env, false)
        assertEquals("A", api.getMediaInfo("a", null, "app").title)
        assertEquals(5000, api.getMediaInfo("a", null, "app").duration)
        // Two reads of "a" cost one token fetch and one video fetch, so the second read was
        // answered from the cache.
        assertEquals(listOf("/tokens", "/videos/a"), server.requests)
        // Another media reference on the same instance is fetched, not taken from the cache.
        assertEquals("B", api.getMediaInfo("b", null, "app").title)

        // A new instance reuses the fresh token; another identity gets its own.
        assertEquals("B", MediaApi(env, false).getMediaInfo("b", null, "app").title)
        MediaApi(env, false).getMediaInfo("b", "someone", "app")
        // Trace: the new instance with no identity adds only /videos/b because it reuses the
        // token, and identity "someone" adds its own /tokens before /videos/b.
        assertEquals(listOf("/tokens", "/videos/a", "/videos/b", "/videos/b", "/tokens", "/videos/b"), server.requests)
    }

    @Test
    fun errorBodiesBecomeMediaServiceExceptionsWithTheirCode() {
        server.put("minor", MediaServicesServer.Item(errorCode = "CONTENT_IS_AGE_RESTRICTED"))
        server.put("new", MediaServicesServer.Item(errorCode = "SOMETHING_NEW"))
        fun fail(reference: String) = assertThrows(MediaApi.MediaServiceException::class.java) {
            runBlocking { MediaApi(env, false).getMediaInfo(reference, null, "app") }
        }
        assertEquals(MediaApi.ErrorCode.CONTENT_IS_AGE_RESTRICTED, fail("minor").getErrorType())
        // A code that is not in ErrorCode keeps its raw text in getCode but maps to UNKNOWN in
        // getErrorType.
        assertEquals("SOMETHING_NEW" to MediaApi.ErrorCode.UNKNOWN, fail("new").let { it.getCode() to it.getErrorType() })
    }
}
