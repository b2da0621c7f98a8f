/*
 * Answers channel calls from Dart for token refresh, the profile page URL, user and tokens,
 * logout, and the interactive login flow. The first four launch coroutines in a scope tied to the
 * current activity's lifecycle and reply when their work returns. The login flow instead starts an
 * activity for a result and parks the channel reply in pendingResult until onActivityResult sends
 * it. Both the scope and the activity come from the binding, so attachToBinding must have run with
 * a non-null binding before these calls can act.
 */
package app.plugin.handler

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import be.zaltator.login.core.model.Result
import be.zaltator.login.ui.VrtLoginActivity
import app.config.VrtLogin
import app.json.toJsonMap
import app.plugin.LoginState
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoginCallHandler : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    companion object {
        /**
         * Marks results coming from the login activity; onActivityResult leaves results with any
         * other code to other listeners.
         */
        private const val RESULT_REQUEST_CODE = 1
        private const val EXTRA_RESULT = "result"
        /**
         * Optional boolean argument of get_user_and_tokens.
         */
        private const val ARG_REFRESH_TOKENS_IF_EXPIRED = "refreshTokensIfExpired"

        private const val METHOD_GET_PROFILE_PAGE_URL = "get_profile_page_url"
        private const val METHOD_REFRESH_TOKENS = "refresh_tokens"
        private const val METHOD_LOGOUT = "logout"
        private const val METHOD_SHOW_LOGIN_FLOW = "show_login_flow"
        private const val METHOD_GET_USER_AND_TOKENS = "get_user_and_tokens"
    }

    /**
     * Adapts the plugin binding to LifecycleOwner so lifecycleScope can be used. Coroutines in
     * that scope are cancelled when the activity lifecycle is destroyed.
     */
    class BindingLifecycleOwner(private val activityBinding: ActivityPluginBinding) : LifecycleOwner {
        override val lifecycle: Lifecycle
            get() = FlutterLifecycleAdapter.getActivityLifecycle(activityBinding)
    }

    private var binding: ActivityPluginBinding? = null
    private var scope: CoroutineScope? = null
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Removing the listener from the old binding first keeps this handler registered with at most
     * one binding. Passing null leaves no scope and no activity, so show_login_flow then replies
     * Cancelled at once.
     */
    fun attachToBinding(binding: ActivityPluginBinding?) {
        this.binding?.let { existingBinding ->
            existingBinding.removeActivityResultListener(this)
        }

        this.binding = binding
        this.pendingResult = null
        this.scope = binding?.let { BindingLifecycleOwner(it).lifecycleScope }

        binding?.addActivityResultListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == RESULT_REQUEST_CODE) {
            // A non-OK result code, such as the user backing out, or missing data is reported as
            // Cancelled rather than as an error.
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                val result: Result = data.getParcelableExtra<Result>(EXTRA_RESULT)!!
                val loginState = LoginState.toLoginState(result)
                pendingResult?.success(loginState.toJsonMap())
            } else {
                pendingResult?.success(LoginState.Cancelled.toJsonMap())
            }
            // The reply is sent once; a later result for this code finds none.
            pendingResult = null
            // Returning true tells Flutter this result was handled, so other listeners do not
            // receive it.
            return true
        }

        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Each coroutine captures this call's reply object and answers once the work returns.
            // A refresh Result goes through the same mapping as a login.
            METHOD_REFRESH_TOKENS -> scope?.launch {
                val refreshedResult = VrtLogin.refreshTokens()
                val state = LoginState.toLoginState(refreshedResult)
                result.success(state.toJsonMap())
            }

            METHOD_GET_PROFILE_PAGE_URL -> scope?.launch {
                val profilePageUrl = VrtLogin.getProfilePageUrl()
                result.success(profilePageUrl)
            }

            METHOD_GET_USER_AND_TOKENS -> scope?.launch {
                // A missing argument defaults to true. For example, arguments {} give forceRefresh
                // = true, while {refreshTokensIfExpired: false} give false.
                val refreshTokensIfExpired: Boolean = call.argument(ARG_REFRESH_TOKENS_IF_EXPIRED) ?: true
                val loginResult = VrtLogin.getUserAndTokens(forceRefresh = refreshTokensIfExpired)
                val state = LoginState.toLoginState(loginResult)
                result.success(state.toJsonMap())
            }

            METHOD_LOGOUT -> scope?.launch {
                VrtLogin.logout()
                result.success(true)
            }

            METHOD_SHOW_LOGIN_FLOW -> {
                val activity = binding?.activity
                if (activity != null) {
                    val intent = Intent(activity, VrtLoginActivity::class.java)
                    activity.startActivityForResult(intent, RESULT_REQUEST_CODE)
                    // The reply is not sent here; onActivityResult sends it when the login
                    // activity finishes.
                    pendingResult = result
                } else {
                    // No activity to show the login flow in.
                    result.success(LoginState.Cancelled.toJsonMap())
                }
            }

            else -> {
                // Unknown method names get a not-implemented reply, which Dart receives as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
