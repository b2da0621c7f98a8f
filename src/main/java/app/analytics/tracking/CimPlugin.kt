/*
 * Bridges a Flutter method channel to an audience-measurement SDK: each incoming call is parsed by
 * CimActionParser and then dispatched to configuration, page tracking or a user-agent lookup. init
 * writes SDK-wide settings, while each page view sets only its own event type and screen name. The
 * user-agent lookup runs on a lazily created thread pool, and its reply is posted back to the main
 * looper.
 */
package app.analytics.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import app.analytics.tracking.CimActionParser.CimAction
import com.gemius.sdk.Config
import com.gemius.sdk.audience.AudienceConfig
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CimPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    /**
     * Both are created on first use, so a plugin that never asks for the user agent never starts
     * the thread pool or this handler.
     */
    private val mainHandler: Handler by lazy { HandlerCompat.createAsync(Looper.getMainLooper()) }
    private val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "vrt_cim")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Init and TrackPage run on the calling thread and reply as soon as the SDK calls return; an
     * unrecognised method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = when (val action = CimActionParser.parse(call)) {
        is CimAction.Init -> {
            configure(
                action.identifier,
                action.appName,
                action.appVersion,
                action.loggingEnabled,
                action.commonExtraParams,
                action.productionCimServerUrl,
            )
            result.success(null)
        }
        is CimAction.TrackPage -> {
            trackPage(action.page)
            result.success(null)
        }
        CimAction.GetUserAgentAction -> {
            // The SDK user agent is read off the main thread, the result is delivered on it
            executor.execute {
                val sdkUserAgent = Config.getSdkUserAgent(context)
                mainHandler.post {
                    result.success(sdkUserAgent)
                }
            }
        }
        CimAction.UnknownAction -> {
            result.notImplemented()
        }
    }

    private fun configure(
        identifier: String,
        appName: String,
        appVersion: String,
        loggingEnabled: Boolean,
        commonExtraParams: Map<String, String>,
        productionCimServerUrl: String,
    ) {
        // Settings go into SDK-level config and the AudienceConfig singleton rather than into
        // fields of this plugin, so a second init call overwrites the first.
        Config.setAppInfo(appName, appVersion)
        Config.setLoggingEnabled(loggingEnabled)
        with(AudienceConfig.getSingleton()) {
            setHitCollectorHost(productionCimServerUrl)
            setScriptIdentifier(identifier)
            setCommonExtraParameters(commonExtraParams)
        }
    }

    private fun trackPage(page: String) {
        // A new event is built on each call; for example, page "home" is sent as a full page view
        // with extra parameters {screenname=home}.
        with(AudienceEvent(context)) {
            eventType = BaseEvent.EventType.FULL_PAGEVIEW
            extraParameters = mapOf("screenname" to page)
            sendEvent()
        }
    }

    companion object {

    }
}
