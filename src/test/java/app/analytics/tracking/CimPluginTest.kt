/*
 * Tests CimPlugin on a FlutterEngine running without Dart, sending calls on the vrt_cim channel
 * through the executor's peer messenger and checking the replies and the hits a local HitCollector
 * receives. Most calls answer before invokeMethod returns, so their answer is read at once;
 * getUA4UserAgent answers later and is polled.
 */
package app.analytics.tracking

import android.os.Looper
import gemius.player.HitCollector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CimPluginTest {

    private val collector = HitCollector()
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { it.plugins.add(CimPlugin()) }
    private val channel = MethodChannel(engine.dartExecutor.peer, "vrt_cim")

    /** What the channel answered, e.g. "success:null", "error:error", "notImplemented"; null while unanswered. */
    private class Reply : MethodChannel.Result {
        var answer: String? = null
        var value: Any? = null
        var onMainThread = false
        override fun success(result: Any?) = answer("success:$result").also { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error:$errorCode")
        override fun notImplemented() = answer("notImplemented")
        private fun answer(text: String) {
            answer = text
            // Lets the test check that an answer produced off the main thread was posted back to
            // it.
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    private fun call(method: String, args: Map<String, Any?>? = null) = Reply().also { channel.invokeMethod(method, args, it) }

    private val initArgs = mapOf("identifier" to "script-1", "appName" to "news", "appVersion" to "1.2", "loggingEnabled" to true,
        "commonExtraParams" to mapOf("lan" to "nl"), "productionCimServerUrl" to collector.url)

    @After fun close() = collector.close()

    @Test fun initTrackPageAndUserAgent() {
        assertEquals("success:null", call("init", initArgs).answer)
        assertEquals("success:null", call("trackPage", mapOf("page" to "home")).answer)
        // take(1) waits for one hit: the page view, with the common params merged with the screen
        // name.
        val hit = collector.take(1).single()
        assertEquals("/audience", hit.path)
        assertEquals(mapOf("id" to "script-1", "et" to "full_pageview", "lan" to "nl", "screenname" to "home"), hit.params)
        assertTrue(hit.userAgent!!.startsWith("news/1.2 (Android "))

        val ua = call("getUA4UserAgent")
        // Up to 100 rounds of a 20 ms sleep plus idling the main looper, about 2 s, give the
        // background answer time to be posted back to the main thread.
        repeat(100) { if (ua.answer == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(hit.userAgent, ua.value)
        assertTrue(ua.onMainThread)
    }

    @Test fun missingArgumentsAndUnknownMethods() {
        // Dropping one required init argument or the page name yields the generic error code, and
        // method names match case-sensitively.
        assertEquals("error:error", call("init", initArgs - "appVersion").answer)
        assertEquals("error:error", call("trackPage", emptyMap()).answer)
        assertEquals("notImplemented", call("trackpage", mapOf("page" to "home")).answer)
        assertEquals(CimActionParser.CimAction.GetUserAgentAction, CimActionParser.parse(MethodCall("getUA4UserAgent", null)))
        // A null method name maps to UNKNOWN rather than throwing.
        assertEquals(CimActionParser.CimMethod.UNKNOWN, CimActionParser.findMethod(null))
    }
}
