/*
 * Supplies the identifiers for push registration. The device id is kept in GatewayStorage, while
 * the Firebase token and Adobe Experience Cloud id are fetched by suspending until their SDK
 * answers.
 */
package app.gateway.storage

import com.adobe.marketing.mobile.Identity
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import java.util.UUID
import kotlin.coroutines.resume

internal class TokenRepository(private val localStorage: GatewayStorage) {

    /**
     * The first read with no stored id saves a new one, so later reads repeat it. A 36-character
     * UUID loses its four dashes and becomes 32 characters.
     */
    internal val deviceId: String
        get() = localStorage.deviceId ?: generateDeviceId().also {
            localStorage.deviceId = it
        }

    private fun generateDeviceId() = UUID.randomUUID().toString().replace("-", "")

    internal suspend fun fetchFirebasePushToken(): String {
        return FirebaseMessaging.getInstance().token.await()
    }

    /**
     * Gives up after 1000ms if the Identity callback is never invoked.
     */
    internal suspend fun fetchAdobeCloudExperienceId(): String = withTimeout(1000) {
        // The Identity callback resumes the coroutine with its value. On timeout, withTimeout
        // throws TimeoutCancellationException to the caller.
        suspendCancellableCoroutine<String> { continuation ->
            Identity.getExperienceCloudId { value -> continuation.resume(value) }
        }
    }
}
