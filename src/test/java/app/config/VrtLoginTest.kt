/*
 * Runs VrtLogin's public calls against the local login backend from LoginTestEnv: registration and
 * password login, token retrieval and refresh, logout with its analytics side effects, password
 * reset, email availability, config-driven providers and rules, scope extension and URL building.
 * Each test re-inits VrtLogin with the shared backend URLs and then reads the stored login to
 * check what each call persisted. Accounts are always new, so tests do not depend on each other's
 * users.
 */
package app.config

import android.net.Uri
import app.config.LoginTestEnv.PASSWORD
import app.config.LoginTestEnv.finishLogin
import app.config.LoginTestEnv.loggedIn
import app.config.LoginTestEnv.newEmail
import be.zaltator.login.core.model.InteractionRequiredException
import be.zaltator.login.core.model.InvalidTokensException
import be.zaltator.login.core.model.MissingTokensException
import be.zaltator.login.core.model.Result
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.VisitorID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VrtLoginTest {

    @Before
    fun setUp() = LoginTestEnv.init()

    /**
     * Reloads storage on every access, so each read reflects the latest publish, refresh or
     * logout.
     */
    private val stored get() = VrtLogin.loginStorage.loadStoredLogin().loginComplete

    @Test
    fun registerThenLoginWithPassword() = runBlocking {
        val email = newEmail()
        assertTrue(VrtLogin.register(email, PASSWORD) is Result.GigyaLoginSuccess)

        // A wrong password yields Gigya code 403042, the one the served config maps to its
        // message.
        val wrong = VrtLogin.loginWithPassword(email, "wrong-1") as Result.GigyaFailure
        assertEquals(403042, wrong.gigyaErrorCode)
        assertEquals(listOf(403042), wrong.gigyaValidationCodes)

        val success = VrtLogin.loginWithPassword(email, PASSWORD) as Result.GigyaLoginSuccess
        val login = finishLogin(VrtLogin.createAuthToken(success.gigyaTokens, listOf("openid"))) as Result.LoginComplete
        // The user info subject equals the Gigya uid of the account that logged in.
        assertEquals(success.gigyaTokens.uid, login.userInfo?.sub)
        assertEquals(login, stored)
    }

    @Test
    fun getUserAndTokens() = runBlocking {
        // Clearing first makes the missing-tokens failure independent of what earlier tests
        // stored.
        VrtLogin.loginStorage.clear()
        assertTrue((VrtLogin.getUserAndTokens() as Result.GeneralFailure).exception is MissingTokensException)

        val login = loggedIn()
        assertEquals(login, VrtLogin.getUserAndTokens())

        // Tokens that lived 0 s are expired a moment after they were stored.
        VrtLogin.publishLoginResult(login.copy(tokens = login.tokens.copy(expiresIn = 0)))
        // The short sleep makes sure the zero-second lifetime has passed before the tokens are
        // read.
        Thread.sleep(5)
        val refreshed = VrtLogin.getUserAndTokens() as Result.LoginComplete
        // A different refresh token shows that a refresh took place rather than a plain read of
        // storage.
        assertNotEquals(login.tokens.refreshToken, refreshed.tokens.refreshToken)
        assertEquals(login.userInfo?.sub, refreshed.userInfo?.sub)
        assertEquals(refreshed, stored)
    }

    @Test
    fun refreshWithUnknownTokenLogsOut() = runBlocking {
        val login = loggedIn()
        // Storing an unknown refresh token makes the backend refuse the next refresh.
        VrtLogin.publishLoginResult(login.copy(tokens = login.tokens.copy(refreshToken = "unknown")))

        val failure = VrtLogin.refreshTokens() as Result.GeneralFailure
        assertTrue(failure.exception is InvalidTokensException)
        assertTrue(failure.causedLogout)
        // The refused refresh also wipes the stored login, which is what causedLogout reports.
        assertNull(stored)
    }

    @Test
    fun logoutClearsStorageAndIsTracked() = runBlocking {
        val login = loggedIn()
        VrtLogin.logout()

        assertNull(stored)
        // The last tracked hit is the logout event.
        assertEquals("logout_success", MobileCore.trackedHits().last().name)
        // Exactly one marketing_id identifier must have been synced, carrying the user's marketing
        // id in the logged-out state.
        val synced = Identity.syncedIdentifiers().single { it.idType == "marketing_id" }
        assertEquals(login.userInfo?.marketingId, synced.id)
        assertEquals(VisitorID.AuthenticationState.LOGGED_OUT, synced.authenticationState)
    }

    @Test
    fun forgotPassword() = runBlocking {
        val email = newEmail()
        VrtLogin.register(email, PASSWORD)
        assertTrue(VrtLogin.forgotPassword(email) is Result.GeneralSuccess)
        // An email that was never registered gets Gigya code 403047 instead of success.
        assertEquals(403047, (VrtLogin.forgotPassword(newEmail()) as Result.GigyaFailure).gigyaErrorCode)
    }

    @Test
    fun isEmailAvailable() = runBlocking {
        val email = newEmail()
        assertTrue(VrtLogin.isEmailAvailable(email))
        VrtLogin.register(email, PASSWORD)
        // The address is registered in lower case, yet the upper-case form is reported taken, so
        // the check ignores case.
        assertFalse(VrtLogin.isEmailAvailable(email.uppercase()))
    }

    @Test
    fun providersAndRules() = runBlocking {
        // Apple has enableAndroid false, so it shows only when providers are not filtered for
        // Android.
        assertEquals(listOf("google"), VrtLogin.getProviders()?.map { it.id })
        assertEquals(listOf("google", "apple"), VrtLogin.getProviders(forAndroid = false)?.map { it.id })

        val rules = VrtLogin.getRulesConfig()!!
        assertEquals(8, rules.passwordRules.minLength)
        // The slashes that delimit the regex in the served config are stripped.
        assertEquals("^(?=.*\\d).+$", rules.passwordRules.regex)
        // The weight arrives as the string "2" and is exposed as a number.
        assertEquals(2, rules.passwordStrengthRules.getValue("digit").weight)
        assertEquals("News", rules.footerLogos?.single()?.alt)
    }

    @Test
    fun extendScope() = runBlocking {
        val login = loggedIn()
        // Before consent, asking for an extra scope fails with InteractionRequiredException.
        val refused = VrtLogin.extendScope(listOf("profile")) as Result.GeneralFailure
        assertTrue(refused.exception is InteractionRequiredException)

        // The consent page that VrtExtendScopeActivity opens grants the scope.
        val current = stored!!
        // Loading the authorize URL with the current scopes plus profile, via finishLogin, stores
        // the widened login.
        finishLogin(VrtLogin.buildAuthorizeUrl(current.tokens.idToken, current.tokens.scopes() + "profile"))
        val extended = VrtLogin.extendScope(listOf("profile")) as Result.LoginComplete
        // The scopes keep their order, with the new one appended.
        assertEquals(listOf("openid", "profile"), extended.tokens.scopes())
        assertEquals(login.userInfo?.sub, extended.userInfo?.sub)
    }

    @Test
    fun loginAndProfileUrls() = runBlocking {
        val gigya = (VrtLogin.register(newEmail(), PASSWORD) as Result.GigyaLoginSuccess).gigyaTokens
        // Null scopes produce an empty scope parameter, not a missing one.
        val auth = Uri.parse(VrtLogin.createAuthToken(gigya, null))
        assertEquals("/bff/sso/login", auth.path)
        assertEquals(gigya.uidSignature, auth.getQueryParameter("UIDSignature"))
        assertEquals(gigya.signatureTimestamp.toString(), auth.getQueryParameter("signatureTimestamp"))
        assertEquals("", auth.getQueryParameter("scope"))

        val authorize = Uri.parse(VrtLogin.buildAuthorizeUrl("id-1", listOf("openid", "profile")))
        // Scopes are joined with commas, and the id token is passed as id_token_hint.
        assertEquals(listOf("true", "consent", "id-1", "openid,profile"),
            listOf("native", "prompt", "id_token_hint", "scope").map { authorize.getQueryParameter(it) })

        loggedIn()
        val profile = Uri.parse(VrtLogin.getProfilePageUrl())
        // With the query removed, the profile URL is the backend's profile page, while the query
        // carries the stored id token.
        assertEquals(LoginTestEnv.backend.profilePageUrl, profile.buildUpon().clearQuery().build().toString())
        assertEquals(stored?.tokens?.idToken, profile.getQueryParameter("id_token_hint"))
    }
}
