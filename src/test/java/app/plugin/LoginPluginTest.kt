/*
 * Tests LoginPlugin through a FlutterActivity host whose engine has the plugin added. Calls go
 * through the plugin's channel from the executor's peer, as Dart would make them. Reply records
 * what came back, and call idles the main looper until an answer arrives. The login flow is driven
 * by taking the activity started for a result and feeding it a result. The other calls rely on the
 * LoginTestEnv session, and the last test checks how login results map to LoginState.
 */
package app.plugin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.config.LoginTestEnv
import app.config.VrtLogin
import app.json.toJsonMap
import be.zaltator.login.core.model.LoginRequiredException
import be.zaltator.login.core.model.Result
import be.zaltator.login.ui.VrtLoginActivity
import be.zaltator.mobile.android.deredactie.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginPluginTest {

    @Before
    fun setUp() = LoginTestEnv.init()

    /** What Dart gets back: the success value, "notImplemented", or the error code. */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        // Kept apart from value because success may carry null.
        var answered = false
        override fun success(result: Any?) { value = result; answered = true }
        // An error is turned into a string holding its code, so a test compares it like any other
        // value.
        override fun error(code: String, message: String?, details: Any?) { value = "error $code"; answered = true }
        override fun notImplemented() { value = "notImplemented"; answered = true }
    }

    private val host = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    private val dart = MethodChannel(
        host.flutterEngine.dartExecutor.peer, "be.zaltator.login/vrt_login"
    ).also { host.flutterEngine.plugins.add(LoginPlugin()) }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs pending main-looper tasks so that posted work, such as a reply, can complete.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun call(method: String, args: Any? = null) = Reply().also {
        dart.invokeMethod(method, args, it)
        waitFor { it.answered }
    }

    /**
     * Casts the reply for the calls that answer with a map, and fails on any other value.
     */
    private val Reply.map get() = value as Map<*, *>

    @Test
    fun showLoginFlow() {
        // Canceled on the login screen.
        val canceled = Reply()
        dart.invokeMethod("show_login_flow", null, canceled)
        // The plugin starts the login screen for a result, and the shadow hands over that request.
        var request = shadowOf(host).nextStartedActivityForResult
        assertEquals(VrtLoginActivity::class.java.name, request.intent.component!!.className)
        val login = Robolectric.buildActivity(VrtLoginActivity::class.java, request.intent).setup().get()
        val cancel = login.findViewById<android.view.View>(R.id.vrtlogin_button_cancel)
        // Waits until the cancel button has its listener before clicking it.
        waitFor { cancel.hasOnClickListeners() }
        cancel.performClick()
        // Passes the login activity's own result code and intent to the host, as the system would
        // when it finishes.
        shadowOf(host).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(mapOf("runtimeType" to "canceled"), canceled.value)

        // Completed: the login screen hands back the finished login.
        val completed = Reply()
        dart.invokeMethod("show_login_flow", null, completed)
        request = shadowOf(host).nextStartedActivityForResult
        val done = runBlocking { LoginTestEnv.loggedIn() }
        // Skips the login screen: RESULT_OK with the finished login under "result" completes the
        // flow.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("result", done))
        val state = completed.map
        assertEquals("completed", state["runtimeType"])
        assertEquals(done.tokens.accessToken, (state["tokens"] as Map<*, *>)["accessToken"])
        assertEquals(done.userInfo?.sub, (state["userInfo"] as Map<*, *>)["sub"])
        // A later result with the same code finds the reply already sent.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("completed", completed.map["runtimeType"])
    }

    @Test
    fun tokensLogoutProfileAndUnknown() {
        val done = runBlocking { LoginTestEnv.loggedIn() }
        // With refresh turned off, the stored tokens come back unchanged.
        val stored = call("get_user_and_tokens", mapOf("refreshTokensIfExpired" to false)).map
        assertEquals(done.tokens.accessToken, (stored["tokens"] as Map<*, *>)["accessToken"])

        val refreshed = call("refresh_tokens").map
        assertEquals("completed", refreshed["runtimeType"])
        // refresh_tokens gives a new access token.
        assertNotEquals(done.tokens.accessToken, (refreshed["tokens"] as Map<*, *>)["accessToken"])

        val url = call("get_profile_page_url").value as String
        assertTrue(url, url.startsWith(LoginTestEnv.backend.profilePageUrl))

        assertEquals(true, call("logout").value)
        // After logout, reading the tokens reports an error marked as having caused logout.
        assertEquals(
            mapOf("runtimeType" to "errored", "errorMessage" to "General failure", "causedLogout" to true),
            call("get_user_and_tokens").map
        )
        // A method the plugin does not handle is answered with notImplemented.
        assertEquals("notImplemented", call("delete_account").value)
    }

    @Test
    fun loginStateMapping() {
        assertEquals(LoginState.Cancelled, LoginState.toLoginState(Result.UserCanceled()))
        assertEquals(
            mapOf("runtimeType" to "errored", "errorMessage" to "General failure", "causedLogout" to true),
            LoginState.toLoginState(Result.GeneralFailure(LoginRequiredException())).toJsonMap()
        )
        // This failure keeps its payload in Errored with causedLogout false, unlike the general
        // failure above.
        assertEquals(LoginState.Errored("{}", false), LoginState.toLoginState(Result.GigyaFailure("{}", 403042, listOf())))
    }
}
