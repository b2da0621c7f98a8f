package login.analytics

import android.util.Log
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.VisitorID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import app.config.VrtLogin

/**
 * In buildParams, later maps win on duplicate keys, so the three fixed keys override caller values
 * and customParams override analyticsParams.
 */
object LoginTracker {

    /**
     * Appends (required) analytics values to the custom analytics
     * provided by the library's client.
     */
    private fun buildParams(
        analyticsParams: Map<String, String>,
        customParams: Map<String, String> = mapOf()
    ) = analyticsParams
        .plus(customParams)
        .plus(
            mapOf(
                "page_contentbrand" to "nimbus",
                "page_platform" to "app",
                "session_sdk" to "sdk5"
            )
        )

    /**
     * Appends Analytics id to provided String.
     * If id can't be added because of some error, the original `urlString` is returned.
     */
    internal suspend fun appendAnalyticsIdToUrl(urlString: String): String =
        withTimeoutOrNull(1000L) {
            // Both a null url from the callback and no callback within 1000 ms end in null, so the
            // elvis below returns urlString unchanged.
            // Cancellable, so the timeout ends the wait when the callback never comes.
            suspendCancellableCoroutine<String?> { continuation ->
                try {
                    Identity.appendVisitorInfoForURL(
                        urlString,
                        object : AdobeCallback<String> {
                            override fun call(url: String?) {
                                continuation.resume(url)
                            }
                        })
                } catch (e: Exception) {
                    // In case of failure, don't throw: continue with the original URL.
                    Log.e(
                        "NimbusLogin",
                        "Adobe Analytics was not set up, yet this is a REQUIREMENT for nimbus-login"
                    )
                    continuation.resume(urlString)
                }
            }
        } ?: urlString

    internal fun trackPage(page: LoginPage) {
        // For LOGIN this gives "Nimbus-profiel | Aanmelden".
        val specificContext = mapOf("page_title" to "Nimbus-profiel | ${page.title}")

        MobileCore.trackState(
            page.uri,
            buildParams(VrtLogin.analyticsContext, specificContext)
        )
    }

    fun trackLoginSuccess(marketingId: String?) {
        MobileCore.trackAction(
            LoginAction.LOGIN_SUCCESS.action,
            buildParams(VrtLogin.analyticsContext)
        )
        // A null marketingId is synced as an empty string; the success event is tracked first.
        Identity.syncIdentifier(
            "marketing_id",
            marketingId ?: "",
            VisitorID.AuthenticationState.AUTHENTICATED
        )
    }

    fun trackLoginFailure(message: String) {
        // The message goes under "error", replacing any "error" key the client put in
        // analyticsContext.
        MobileCore.trackAction(
            LoginAction.LOGIN_FAILURE.action,
            buildParams(VrtLogin.analyticsContext, mapOf("error" to message))
        )
    }

    fun trackLogoutSuccess(marketingId: String?) {
        MobileCore.trackAction(
            LoginAction.LOGOUT_SUCCESS.action,
            buildParams(VrtLogin.analyticsContext)
        )
        // Same as login but with LOGGED_OUT; a null marketingId becomes an empty string.
        Identity.syncIdentifier(
            "marketing_id",
            marketingId ?: "",
            VisitorID.AuthenticationState.LOGGED_OUT
        )
    }

    fun trackLogoutFailure(message: String) {
        MobileCore.trackAction(
            LoginAction.LOGOUT_FAILURE.action,
            buildParams(VrtLogin.analyticsContext, mapOf("error" to message))
        )
    }
}
