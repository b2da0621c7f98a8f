/*
 * Connects the Flutter side to Android push setup over the `vrt_push_gateway` method channel.
 * Attaching to the engine keeps the application context and installs this object as the call
 * handler. Attaching to an activity keeps that activity, which is used only to open settings
 * screens. Each incoming call is dispatched by method name, builds fresh storage or channel
 * helpers from the context, and answers through its result.
 */
package app.gateway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.gateway.notification.NotificationChannelManager
import app.gateway.registration.RegistrationManager
import app.gateway.storage.GatewayStorage
import app.gateway.storage.TokenRepository
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class VrtPushGatewayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    /**
     * Survives configuration changes through detach and reattach, and is null in between. Opening
     * settings then does nothing.
     */
    private var activity: Activity? = null
    private var context: Context? = null

    /**
     * Tries the per-app notification settings screen first. If starting it throws, it falls back
     * to the general app details screen. A failure of both is only logged, and
     * openNotificationSettings still answers true.
     */
    private fun openAppNotificationSettings() {
        // Starting a screen needs an activity, so with none attached the method returns without
        // trying.
        val activity = activity ?: return

        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            putExtra("app_package", activity.packageName)
            putExtra("app_uid", activity.applicationInfo.uid)
        }

        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            PushGateway.logDebug { "Failed to open app notification settings" }

            val fallbackIntent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", activity.packageName, null)
            }
            try {
                activity.startActivity(fallbackIntent)
            } catch (e: Exception) {
                PushGateway.logDebug { "Failed to open app settings" }
            }
        }
    }

    /**
     * The handler is installed only after context is assigned, so the first call already finds a
     * context.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "vrt_push_gateway").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Removing the handler stops further calls. With context nulled, any call still running into
     * onMethodCall leaves at the first line.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    /**
     * A missing required argument throws IllegalArgumentException out of the handler instead of
     * calling result.error. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = context ?: return

        when (call.method) {
            "setDeviceId" -> {
                val storage = GatewayStorage.create(context)
                storage.deviceId = call.argument<String>("deviceId")
                    ?: throw IllegalArgumentException("setDeviceId requires a non-null String `deviceId`")
                result.success(true)
            }

            "deviceId" -> {
                val storage = GatewayStorage.create(context)
                // Reading through TokenRepository generates and stores an id on first use, so this
                // answer is never null, unlike reading storage.deviceId directly.
                result.success(TokenRepository(storage).deviceId)
            }

            "areNotificationsEnabledOnSystem" -> {
                result.success(NotificationManagerCompat.from(context).areNotificationsEnabled())
            }

            "openNotificationSettings" -> {
                openAppNotificationSettings()
                result.success(true)
            }

            "isAndroidNotificationChannelEnabled" -> {
                val id = call.argument<String>("id")
                    ?: throw IllegalArgumentException("isAndroidNotificationChannelEnabled requires a non-null String `id`")
                val channelManager = NotificationChannelManager(context)
                result.success(channelManager.isChannelEnabled(id))
            }

            "removeAndroidNotificationChannels" -> {
                // The Dart list becomes a set, so an id sent twice is deleted once.
                val channels = call.argument<List<String>>("channelIds")?.toSet()
                    ?: throw IllegalArgumentException("removeAndroidNotificationChannels requires a non-null Set<String> `channelIds`")
                val channelManager = NotificationChannelManager(context)
                channelManager.deleteChannels(channels)
                // Runs after the channel deletions so that groups those deletions left empty are
                // removed too.
                channelManager.deleteEmptyChannelGroups()
                result.success(true)
            }

            "register" -> {
                // In both register and unregister the flag is written before
                // RegistrationManager.sync is called.
                GatewayStorage.create(context).isPushEnabled = true
                RegistrationManager.sync(context)
                result.success(true)
            }

            "unregister" -> {
                GatewayStorage.create(context).isPushEnabled = false
                RegistrationManager.sync(context)
                result.success(true)
            }

            "isPushEnabled" -> {
                val storage = GatewayStorage.create(context)
                result.success(storage.isPushEnabled)
            }

            "groups" -> {
                val storage = GatewayStorage.create(context)
                // Turned back into a list for the channel. With nothing stored, the answer is
                // null, not an empty list.
                result.success(storage.groups?.toList())
            }

            "storeGroups" -> {
                val groups = call.argument<List<String>>("groups")
                    ?: throw IllegalArgumentException("storeGroups requires a non-null Set<String> `groups`")
                val storage = GatewayStorage.create(context)
                // Stored as a set, so the order and duplicates of the Dart list are not kept.
                storage.groups = groups.toSet()
                result.success(true)
            }

            "registrationInfo" -> {
                val storage = GatewayStorage.create(context)
                result.success(storage.registrationInfo)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * A configuration change is handled as a plain detach followed by a reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
