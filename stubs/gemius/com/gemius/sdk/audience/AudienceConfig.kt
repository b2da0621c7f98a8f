// Stand-in for the Gemius SDK (not served by the package registry): audience settings (hit-collector host,
// script identifier and the extra parameters common to all events).
package com.gemius.sdk.audience

class AudienceConfig private constructor() {

    @Volatile
    internal var hitCollectorHost: String? = null
    @Volatile
    internal var scriptIdentifier: String? = null
    @Volatile
    internal var extraParameters: Map<String, String> = emptyMap()

    fun setHitCollectorHost(host: String) {
        hitCollectorHost = host
    }

    fun setScriptIdentifier(identifier: String) {
        scriptIdentifier = identifier
    }

    fun setCommonExtraParameters(parameters: Map<String, String>) {
        extraParameters = HashMap(parameters)
    }

    companion object {
        private val singleton = AudienceConfig()

        @JvmStatic
        fun getSingleton(): AudienceConfig = singleton
    }
}
