/*
 * Checks LoginTracker's analytics calls against the MobileCore and Identity test hooks. These are
 * the page state, the login success and logout failure actions with their fixed context keys, the
 * marketing id sync on login, and adding the analytics id to a login URL.
 */
package login.analytics

import app.config.LoginTestEnv
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.VisitorID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTrackerTest {

    @Test
    fun tracksPagesLoginAndLogoutWithContext() {
        LoginTestEnv.init()
        // The hit list is shared, so only hits added after this point are examined.
        val before = MobileCore.trackedHits().size
        LoginTracker.trackPage(LoginPage.LOGIN)
        LoginTracker.trackLoginSuccess("m-1")
        LoginTracker.trackLogoutFailure("offline")

        val hits = MobileCore.trackedHits().drop(before)
        assertEquals(listOf("state" to "/login", "action" to "login_success", "action" to "logout_error"),
            hits.map { it.type to it.name })
        hits.forEach {
            assertEquals("news", it.contextData["app_name"])
            // The fixed keys win over the client's context.
            assertEquals("app", it.contextData["page_platform"])
            assertEquals("nimbus", it.contextData["page_contentbrand"])
            assertEquals("sdk5", it.contextData["session_sdk"])
        }
        // LOGIN's page title.
        assertEquals("Nimbus-profiel | Aanmelden", hits[0].contextData["page_title"])
        // The reason passed to trackLogoutFailure is sent as "error".
        assertEquals("offline", hits[2].contextData["error"])
        val synced = Identity.syncedIdentifiers().single { it.idType == "marketing_id" }
        // A successful login syncs the marketing id "m-1" as authenticated.
        assertEquals("m-1" to VisitorID.AuthenticationState.AUTHENTICATED, synced.id to synced.authenticationState)
    }

    @Test
    fun appendsAnalyticsIdToUrl() = runBlocking {
        val url = LoginTracker.appendAnalyticsIdToUrl("http://127.0.0.1/sso/login?scope=openid")
        // The URL already has a query, so the id is appended with "&". Its value starts with a
        // URL-encoded "MCMID=".
        assertTrue(url, url.startsWith("http://127.0.0.1/sso/login?scope=openid&adobe_mc=MCMID%3D"))
    }
}
