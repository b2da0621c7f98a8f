/*
 * Turns an incoming Flutter MethodCall into a typed CimAction: findMethod maps the call's method
 * name to a CimMethod, and parse switches on that to read the named arguments from the call. Init
 * and TrackPage carry their arguments as fields, while the user-agent and unknown cases are
 * argument-free singletons.
 */
package app.analytics.tracking

import io.flutter.plugin.common.MethodCall

object CimActionParser {

    /**
     * Argument keys read by parse; the Flutter side must send its arguments under exactly these
     * names.
     */
    private const val identifierKey = "identifier"
    private const val appNameKey = "appName"
    private const val appVersionKey = "appVersion"
    private const val loggingEnabledKey = "loggingEnabled"
    private const val commonExtraParamsKey = "commonExtraParams"
    private const val productionCimServerUrlKey = "productionCimServerUrl"
    private const val pageKey = "page"

    enum class CimMethod(val rawMethodName: String?) {
        INIT("init"),
        GET_USER_AGENT("getUA4UserAgent"),
        TRACK_PAGE("trackPage"),
        UNKNOWN(null)
    }

    sealed class CimAction {
        data class Init(
            val identifier: String,
            val appName: String,
            val appVersion: String,
            val loggingEnabled: Boolean,
            val commonExtraParams: Map<String, String>,
            val productionCimServerUrl: String
        ) : CimAction()

        data class TrackPage(val page: String) : CimAction()
        object GetUserAgentAction : CimAction()
        object UnknownAction : CimAction()
    }

    /**
     * Matching is exact and case-sensitive: "trackPage" gives TRACK_PAGE, while "TrackPage", null
     * or any unlisted name gives the UNKNOWN fallback. UNKNOWN itself is filtered out because its
     * rawMethodName is null.
     */
    fun findMethod(methodName: String?): CimMethod =
        CimMethod.values().filter { !it.rawMethodName.isNullOrEmpty() }
            .firstOrNull { it.rawMethodName == methodName }
            ?: CimMethod.UNKNOWN

    fun parse(
        call: MethodCall,
    ): CimAction {
        val method = findMethod(call.method)
        return when(method) {
            CimMethod.INIT -> {
                // Each argument is required; if any key is absent or null, !! throws
                // NullPointerException out of parse instead of returning an action.
                CimAction.Init(
                    call.argument<String>(identifierKey)!!,
                    call.argument<String>(appNameKey)!!,
                    call.argument<String>(appVersionKey)!!,
                    call.argument<Boolean>(loggingEnabledKey)!!,
                    call.argument<Map<String, String>>(commonExtraParamsKey)!!,
                    call.argument<String>(productionCimServerUrlKey)!!,
                )
            }
            CimMethod.TRACK_PAGE -> {
                CimAction.TrackPage(
                    call.argument<String>(pageKey)!!
                )
            }
            CimMethod.GET_USER_AGENT -> CimAction.GetUserAgentAction
            CimMethod.UNKNOWN -> CimAction.UnknownAction
        }
    }
}
