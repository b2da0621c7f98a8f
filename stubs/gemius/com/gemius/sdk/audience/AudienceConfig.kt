// Stand-in for the Gemius SDK (not served by the package registry): audience settings, with the minified
// names the app calls (m = singleton, h = hit-collector host, i = script identifier, f = common extra parameters).
package com.gemius.sdk.audience

class AudienceConfig private constructor() {

    @Volatile
    internal var hitCollectorHost: String? = null
    @Volatile
    internal var scriptIdentifier: String? = null
    @Volatile
    internal var extraParameters: Map<String, String> = emptyMap()

    fun h(host: String) {
        hitCollectorHost = host
    }

    fun i(identifier: String) {
        scriptIdentifier = identifier
    }

    fun f(parameters: Map<String, String>) {
        extraParameters = HashMap(parameters)
    }

    companion object {
        private val singleton = AudienceConfig()

        @JvmStatic
        fun m(): AudienceConfig = singleton
    }
}
