/*
 * Schedules push gateway registration as unique one-time work, so repeated calls collapse into a
 * single pending RegisterWorker run.
 */
package app.gateway.registration

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import be.zaltator.vrt_push_gateway.services.RegisterWorker

/**
 * Registers the device with the push gateway through [RegisterWorker]. The work is unique, so a
 * pending registration is replaced and only the latest stored state is sent.
 */
object RegistrationManager {

    private const val WORK_NAME = "vrt_push_gateway_registration"

    /**
     * Registers the stored state again at start, which also sends a token that changed meanwhile.
     */
    fun initialize(context: Context) = sync(context)

    /**
     * The worker reads the storage when it runs, so callers store their change first.
     */
    fun sync(context: Context) {
        // REPLACE cancels a pending or running request under WORK_NAME and queues a new one; three
        // sync calls in a row leave one request, which reads the storage as it stands when it
        // runs.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RegisterWorker>().build()
        )
    }
}
