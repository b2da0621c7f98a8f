/*
 * Background job that registers this device's tokens and channel list through Fetcher.register,
 * running on the IO dispatcher. It reads groups from GatewayStorage, builds a TokenRegistration
 * from TokenRepository values, and writes a readable summary of each attempt back to
 * storage.registrationInfo. If no groups are stored, the work ends as failure, so WorkManager does
 * not rerun it; a failed register call asks for a retry instead.
 */
package be.zaltator.vrt_push_gateway.services

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.lib.gateway.fetch.Fetcher
import app.gateway.PushGateway
import app.gateway.storage.GatewayStorage
import app.gateway.storage.TokenRepository
import be.zaltator.vrt_push_gateway.networking.TokenRegistration
import be.zaltator.vrt_push_gateway.networking.TokenWrapper
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegisterWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            val storage = GatewayStorage.create(context)
            val groups = storage.groups
            if (groups == null) {
                PushGateway.logDebug { "No Groups yet to register, reporting failure so no retry will happen." }
                // Here groups is null, so the summary reads "Not executed because groups: null".
                storage.registrationInfo = groups.describeSkipped()
                return@withContext Result.failure()
            }
            // With push disabled, the device still registers its tokens, but with an empty channel
            // list.
            val channels = if (storage.isPushEnabled) groups else emptySet()

            val tokenRepository = TokenRepository(storage)
            val fetcher = Fetcher.create()

            // The APNs token is always null when built by this worker.
            val registration = TokenRegistration(
                TokenWrapper(
                    tokenRepository.fetchFirebasePushToken(),
                    tokenRepository.deviceId,
                    tokenRepository.fetchAdobeCloudExperienceId(),
                    null
                ), channels.toList()
            )
            val success = fetcher.register(registration)
            storage.registrationInfo = registration.describeRegistration(success)

            if (success) Result.success() else Result.retry()
        }
    }

    /**
     * The nullable receiver lets the null groups be printed; Date() stamps the time of the
     * attempt.
     */
    private fun Set<String>?.describeSkipped(): String = """
            Last execution:         ${Date()}
            Not executed because groups: $this
    """.trimIndent()

    private fun TokenRegistration.describeRegistration(success: Boolean) = """
            Last execution: ${Date()}
            FCM Token: ${token.fcm}
            Adobe ID: ${token.adobe}
            Device ID: ${token.deviceId}
            channels: $channels
            success: $success
        """.trimIndent()

}
