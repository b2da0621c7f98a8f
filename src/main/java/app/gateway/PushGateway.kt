package app.gateway

import android.content.Context
import android.util.Log
import app.gateway.registration.RegistrationManager

object PushGateway {

    var instanceId: String? = null

    /**
     * The list of tags (`String` -> `String` map).
     */
    var tags: Map<String, String> = emptyMap()

    /**
     * If set to `true`, the gateway will log debug information.
     */
    var debugEnabled: Boolean = false

    /**
     * Takes a lambda so the message is only built when debugEnabled is true.
     */
    internal fun logDebug(text: () -> String) {
        if (debugEnabled) Log.d("VrtPushGateway", text())
    }

    /**
     * Errors are also logged only when debugEnabled is true.
     */
    internal fun logError(text: () -> String) {
        if (debugEnabled) Log.e("VrtPushGateway", text())
    }

    /**
     * Initializes the notification gateway.
     */
    fun init(ctx: Context) {
        RegistrationManager.initialize(ctx)
    }
}
