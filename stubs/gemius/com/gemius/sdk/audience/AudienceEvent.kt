// Stand-in for the Gemius SDK (not served by the package registry): audience events, sent as hits to the
// configured hit-collector host.
package com.gemius.sdk.audience

import android.content.Context
import android.util.Log
import com.gemius.sdk.Config
import com.gemius.sdk.HitSender

abstract class BaseEvent {

    enum class EventType { FULL_PAGEVIEW }

    var eventType: EventType? = null
    var extraParameters: Map<String, String>? = null
}

class AudienceEvent(private val context: Context) : BaseEvent() {

    /**
     * Sends "id" (script identifier) and "et" (event type), then the common extra parameters and
     * this event's, which win on equal keys. Without host or identifier nothing is sent.
     */
    fun sendEvent() {
        val config = AudienceConfig.getSingleton()
        val host = config.hitCollectorHost
        val identifier = config.scriptIdentifier
        if (host == null || identifier == null) {
            Log.w("GemiusSdk", "audience event dropped: hit-collector host or script identifier not set")
            return
        }
        val params = linkedMapOf<String, String?>("id" to identifier, "et" to eventType?.name?.lowercase())
        params.putAll(config.extraParameters)
        extraParameters?.let { params.putAll(it) }
        HitSender.send(host, "audience", params, Config.getSdkUserAgent(context))
    }
}
