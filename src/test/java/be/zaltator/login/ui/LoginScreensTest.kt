/*
 * Drives the login screens end to end under Robolectric, against the environment that
 * LoginTestEnv.init sets up: activities are built and resumed, text is typed into fields and
 * buttons are clicked. The login calls run on real threads, so every check goes through waitFor,
 * which idles the main looper until a condition holds or ten seconds pass. When a screen hands off
 * to another, the test starts that screen with the captured intent. It then feeds the second
 * screen's result back through receiveResult, as Android would return it.
 */
package be.zaltator.login.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.config.LoginTestEnv
import app.config.LoginTestEnv.PASSWORD
import app.config.VrtLogin
import be.zaltator.login.core.model.Result
import be.zaltator.mobile.android.deredactie.R
import com.gigya.android.sdk.Gigya
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts from the environment that LoginTestEnv.init
     * prepares.
     */
    @Before
    fun setUp() = LoginTestEnv.init()

    /**
     * Removes the sign-in stub that linkAccountsPerConflict installs through
     * Gigya.setProviderSignIn, so it cannot leak into later tests.
     */
    @After
    fun tearDown() = Gigya.setProviderSignIn(null)

    /** Runs the main looper until [done]; the login calls themselves run on real threads. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline keeps a condition that never holds from hanging the suite; check then
        // throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the callbacks that background work has posted to the main thread, and
            // the sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<EditText>(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Waits until the button has a click listener, which this test takes as the sign that the
     * screen can handle the click.
     */
    private fun Activity.ready(id: Int) = waitFor { findViewById<View>(id).hasOnClickListeners() }
    /** The register screen sets its requirements text with the validators that the rules give. */
    private fun Activity.rulesApplied() = waitFor { findViewById<TextView>(R.id.vrtlogin_label_passwordrequirements).text.isNotEmpty() }

    /** Snackbars are added to the content frame, one child each. */
    private fun Activity.awaitSnackbar(message: String) = waitFor {
        val content = findViewById<ViewGroup>(android.R.id.content)
        (0 until content.childCount).any {
            // Each child is searched for the Material snackbar text view; a child without one
            // gives null and does not match.
            content.getChildAt(it).findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == message
        }
    }

    private fun Activity.startedForResult(): Intent {
        var started: Intent? = null
        // The also block keeps the intent while the condition tests for any request started for a
        // result; nextStartedActivityForResult removes the entry it returns.
        waitFor { shadowOf(this).nextStartedActivityForResult?.also { started = it.intent } != null }
        return started!!
    }

    /**
     * Reads the "result" extra of the intent passed to setResult, and gives null when no result
     * intent was set.
     */
    private fun Activity.result(): Result? = shadowOf(this).resultIntent?.getParcelableExtra("result")

    /** Waits for the screen to finish with RESULT_OK; returns its "result" extra. */
    private fun Activity.okResult(): Result? {
        waitFor { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return result()
    }

    /**
     * VrtLinkSocialAccount reads the conflict from the "result" extra of its intent.
     */
    private fun link(conflict: Result) =
        start(VrtLinkSocialAccount::class.java, Intent(app, VrtLinkSocialAccount::class.java).putExtra("result", conflict))

    private fun clickDialog(which: Int) {
        // Waits for the dialog to show, clicks the given button, then idles the looper so the
        // click's handlers run before the test looks at the screen.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Registers a fresh email with the shared PASSWORD before any screen opens; runBlocking waits
     * until the registration is done.
     */
    private fun registered() = LoginTestEnv.newEmail().also { runBlocking { VrtLogin.register(it, PASSWORD) } }

    /** Feeds the BFF page's answer to the finish screen's "android" interface, as the page's script does. */
    private fun finishThroughPage(finish: VrtFinishLogin) {
        val web = finish.findViewById<WebView>(R.id.vrtlogin_finish_webview)
        // Waits until the screen has asked its WebView to load a URL.
        waitFor { shadowOf(web).lastLoadedUrl != null }
        // Robolectric's WebView renders nothing and runs no script, so the page is fetched
        // directly with OkHttp.
        val page = OkHttpClient().newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build()).execute()
            .use { it.body!!.string() }
        // The page carries the login result as JSON inside a script element, and the lazy match
        // stops at the first closing tag.
        val json = Regex("""<script id="login-result" type="application/json">(.*?)</script>""").find(page)!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("android")
        // Calls the interface's oidcLogin method by reflection, as the page's script would, after
        // making the method accessible.
        bridge.javaClass.getMethod("oidcLogin", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
    }

    @Test
    fun loginScreen() {
        val email = registered()
        val login = start(VrtLoginActivity::class.java, VrtLoginActivity.createIntent(app, listOf("openid")))
        val buttons = login.findViewById<ViewGroup>(R.id.vrtlogin_layout_buttons)
        // The provider buttons and app logos are added after loading, so the test waits for them;
        // in this environment Google is the only provider.
        waitFor { buttons.childCount == 1 }
        assertEquals("Google", (buttons.getChildAt(0) as TextView).text)
        waitFor { login.findViewById<ViewGroup>(R.id.vrtlogin_layout_applogos).childCount == 1 }
        login.ready(R.id.vrtlogin_button_emailpass)

        // Moving focus into the email field and then out of it validates the field, and the empty
        // field gets the required message.
        login.text(R.id.vrtlogin_edit_email).requestFocus()
        login.text(R.id.vrtlogin_edit_password).requestFocus()
        assertEquals(login.getString(R.string.vrtlogin_error_required), login.error(R.id.vrtlogin_input_email))

        login.text(R.id.vrtlogin_edit_email).setText(email)
        login.text(R.id.vrtlogin_edit_password).setText("wrong-pw1")
        login.click(R.id.vrtlogin_button_emailpass)
        // A wrong password makes the screen show the message kept for error code 403042.
        login.awaitSnackbar(login.getString(R.string.vrtlogin_error_gigya_403042))

        login.text(R.id.vrtlogin_edit_password).setText(PASSWORD)
        login.click(R.id.vrtlogin_button_emailpass)
        // A correct password does not finish the login here; it opens VrtFinishLogin for a result.
        val started = login.startedForResult()
        assertEquals(VrtFinishLogin::class.java.name, started.component!!.className)

        val finish = start(VrtFinishLogin::class.java, started)
        finishThroughPage(finish)
        val complete = finish.okResult() as Result.LoginComplete
        // The tokens the finish screen returns must match what VrtLogin now holds.
        assertEquals(complete, runBlocking { VrtLogin.getUserAndTokens(false) })

        // The login screen receives the finish screen's result as Android would deliver it, and it
        // must pass the same Result on.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(finish).resultIntent)
        assertEquals(complete, login.okResult())
    }

    @Test
    fun registerScreen() {
        val known = registered()
        val register = start(VrtRegisterActivity::class.java)
        // The rules arrive asynchronously; waiting for them keeps the validators from being
        // checked before they are set.
        register.rulesApplied()
        val email = register.text(R.id.vrtlogin_edit_email)
        val password = register.text(R.id.vrtlogin_edit_password)
        val strength = register.findViewById<StepProgress>(R.id.vrtlogin_stepprogress_passwordstrength)

        // Validation runs when focus leaves the email field, so each check moves focus after
        // typing.
        email.requestFocus(); email.setText("not-an-email"); password.requestFocus()
        assertEquals(register.getString(R.string.vrtlogin_error_email), register.error(R.id.vrtlogin_input_email))
        password.setText("short"); email.requestFocus()
        assertEquals(register.getString(R.string.vrtlogin_error_passwordlength), register.error(R.id.vrtlogin_input_password))
        // The strength bar stays at 0 for a password that is too short, and it reaches 5 once
        // every rule passes.
        assertEquals(0, strength.progress)
        password.setText("longer-without-digit")
        // Once the field is in error, each edit is validated at once, with no change of focus
        // needed.
        assertEquals(register.getString(R.string.vrtlogin_error_passwordcharacters), register.error(R.id.vrtlogin_input_password))
        password.setText("longer-with-digit-1")
        assertEquals(null, register.error(R.id.vrtlogin_input_password))
        assertEquals(5, strength.progress)

        // A known email asks what to do: "another email" empties the field, "log in" hands the email back.
        email.setText(known); password.requestFocus()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("", email.text.toString())
        email.setText(known); password.requestFocus()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(register.isFinishing)
        // The screen finishes with result code 2, which is neither RESULT_OK nor RESULT_CANCELED,
        // and it puts the email in the "email" extra.
        assertEquals(2, shadowOf(register).resultCode)
        assertEquals(known, shadowOf(register).resultIntent.getStringExtra("email"))

        // A new screen is started because the first one has already finished.
        val fresh = start(VrtRegisterActivity::class.java)
        fresh.rulesApplied()
        fresh.text(R.id.vrtlogin_edit_email).setText(LoginTestEnv.newEmail())
        fresh.text(R.id.vrtlogin_edit_password).setText(PASSWORD)
        // A confirmation that differs keeps the register button off.
        fresh.text(R.id.vrtlogin_edit_confirmpassword).setText("other-pw1")
        assertFalse(fresh.findViewById<View>(R.id.vrtlogin_button_register).isEnabled)
        fresh.text(R.id.vrtlogin_edit_confirmpassword).setText(PASSWORD)
        assertTrue(fresh.findViewById<View>(R.id.vrtlogin_button_register).isEnabled)
        // Registering with a fresh email logs the new account in, and the screen returns
        // GigyaLoginSuccess.
        fresh.click(R.id.vrtlogin_button_register)
        assertTrue(fresh.okResult() is Result.GigyaLoginSuccess)
    }

    @Test
    fun forgotPasswordThenRequestAgain() {
        val email = registered()
        val forgot = start(VrtForgotPasswordActivity::class.java)
        forgot.ready(R.id.vrtlogin_button_requestreset)
        forgot.text(R.id.vrtlogin_edit_email).setText(LoginTestEnv.newEmail())
        forgot.click(R.id.vrtlogin_button_requestreset)
        // An email with no account makes the screen show the message for error code 403047.
        forgot.awaitSnackbar(forgot.getString(R.string.vrtlogin_error_gigya_403047))

        forgot.text(R.id.vrtlogin_edit_email).setText(email)
        forgot.click(R.id.vrtlogin_button_requestreset)
        // A known email finishes this screen and starts VrtPasswordResetActivity with that email.
        waitFor { forgot.isFinishing }
        val next = shadowOf(forgot).nextStartedActivity
        assertEquals(VrtPasswordResetActivity::class.java.name, next.component!!.className)
        assertEquals(email, next.getStringExtra("email"))
        // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's caller on, so the reset screen's
        // result goes to whoever started forgot-password.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)

        val reset = start(VrtPasswordResetActivity::class.java, next)
        // The reset screen can send the request again, and it confirms this with a snackbar.
        reset.click(R.id.vrtlogin_button_requestagain)
        reset.awaitSnackbar(reset.getString(R.string.vrtlogin_forgot_requestsendagain))
    }

    @Test
    fun linkAccountsPerConflict() {
        // A Google sign-in with the email of a site account: the site password form links them.
        val siteEmail = registered()
        // The stub makes every provider sign-in report siteEmail, which already has a site
        // account, so the Google sign-in ends in a conflict.
        Gigya.setProviderSignIn { siteEmail }
        val siteConflict = runBlocking { VrtLogin.loginWithProvider("google") } as Result.GigyaAccountsConflict
        val site = link(siteConflict)
        // For a conflict with a site account, the password form is shown with the email already
        // filled in.
        assertEquals(View.VISIBLE, site.findViewById<View>(R.id.vrtlogin_site_form).visibility)
        assertEquals(siteEmail, site.text(R.id.vrtlogin_edit_email).text.toString())
        site.ready(R.id.vrtlogin_button_emailpass)
        site.text(R.id.vrtlogin_edit_password).setText(PASSWORD)
        site.click(R.id.vrtlogin_button_emailpass)
        assertTrue(site.okResult() is Result.GigyaLoginSuccess)

        // An Apple sign-in with the email of a Google account: the Google button links them.
        val socialEmail = LoginTestEnv.newEmail()
        Gigya.setProviderSignIn { socialEmail }
        // The first Google sign-in creates the social account that the Apple sign-in then
        // conflicts with.
        runBlocking { VrtLogin.loginWithProvider("google") }
        val socialConflict = runBlocking { VrtLogin.loginWithProvider("apple") } as Result.GigyaAccountsConflict
        val social = link(socialConflict)
        val button = social.findViewById<ViewGroup>(R.id.vrtlogin_social_button)
        waitFor { button.childCount == 1 }
        // The only button is for the existing account's provider, and using it links the two
        // accounts.
        button.getChildAt(0).performClick()
        assertTrue(social.okResult() is Result.GigyaLoginSuccess)
    }

    @Test
    fun extendScope() {
        // Extending the scope needs a logged-in user, and LoginTestEnv.loggedIn provides one.
        runBlocking { LoginTestEnv.loggedIn() }
        val intent = VrtExtendScopeActivity.extendScopeIntent(app, listOf("a", "b"))
        val extend = start(VrtExtendScopeActivity::class.java, intent)
        var started = extend.startedForResult()
        assertTrue(started.getBooleanExtra("mode_extend_scope", false))
        // The requested scopes are joined with commas after openid.
        assertEquals("openid,a,b", started.getStringExtra("scopes"))

        val consent = start(VrtFinishLogin::class.java, started)
        finishThroughPage(consent)
        shadowOf(extend).receiveResult(started, Activity.RESULT_OK, shadowOf(consent).resultIntent)
        // The returned tokens carry both the old scope and the new ones.
        assertEquals(listOf("openid", "a", "b"), (extend.okResult() as Result.LoginComplete).tokens.scopes())

        // Without a login the extension falls to the login screen, which gets the scopes.
        VrtLogin.loginStorage.clear()
        val noLogin = start(VrtExtendScopeActivity::class.java, intent)
        started = noLogin.startedForResult()
        assertEquals(VrtLoginActivity::class.java.name, started.component!!.className)
        // When the request goes to the login screen, the scopes are passed without openid.
        assertEquals("a,b", started.getStringExtra("scopes"))
        // The extension screen waits for the login screen's answer instead of finishing.
        assertFalse(noLogin.isFinishing)
        // Leaving the login screen ends the extension as canceled, with no result.
        shadowOf(noLogin).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertTrue(noLogin.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noLogin).resultCode)
    }

    @Test
    fun screensKeepTheirButtonsWhenTheConfigCantBeRead() {
        // Loads the config once so that an entry for CLIENT exists to replace. put returns the old
        // reply, and !! fails the test if there was none.
        runBlocking { VrtLogin.getRulesConfig() }
        // The config's reply breaks off.
        val config = LoginTestEnv.configs.put(LoginTestEnv.CLIENT, "{")!!
        // finally puts the good reply back, so later tests see a readable config.
        try {
            val login = start(VrtLoginActivity::class.java)
            // The cancel button must still work and finish the screen when the config cannot be
            // parsed.
            login.ready(R.id.vrtlogin_button_cancel)
            login.click(R.id.vrtlogin_button_cancel)
            assertTrue(login.isFinishing)
            // The register and forgot-password screens must also get working cancel buttons.
            start(VrtRegisterActivity::class.java).ready(R.id.vrtlogin_button_cancel)
            start(VrtForgotPasswordActivity::class.java).ready(R.id.vrtlogin_button_cancel)
        } finally {
            LoginTestEnv.configs[LoginTestEnv.CLIENT] = config
        }
    }
}
