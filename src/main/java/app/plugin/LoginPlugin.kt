/*
 * Connects one method channel to a single LoginCallHandler and keeps that handler informed of the
 * current activity binding. The engine callback creates both. Every activity callback, including
 * configuration-change detach and reattach, ends in attachToBinding, which gets null on detach.
 * Activity callbacks use safe calls, so they do nothing when no handler exists.
 */
package app.plugin

import app.plugin.handler.LoginCallHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

class LoginPlugin : FlutterPlugin, ActivityAware {
    private var loginHandler: LoginCallHandler? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        loginHandler?.attachToBinding(binding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        loginHandler = LoginCallHandler()
        channel = MethodChannel(binding.binaryMessenger, "be.zaltator.login/vrt_login")
        channel?.setMethodCallHandler(loginHandler)
    }

    override fun onDetachedFromActivity() {
        loginHandler?.attachToBinding(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration-change detach is handled like a full detach. The reattach that follows
        // then rebinds through onAttachedToActivity.
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        loginHandler = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
