/*
 * Completes a VRT login inside a WebView, either after a Gigya sign-in or, in scope-extend mode,
 * from an id token and a scope list. onCreate checks the intent extras, sets up the WebView,
 * clears cookies and then loads the URL built by VrtLogin with an analytics id appended. The page
 * reports back by calling oidcLogin on the JavaScript bridge named "android". That JSON is parsed
 * into a VrtLoginResult and returned to the caller under EXTRA_RESULT. redirectHost is assigned
 * inside the coroutine just before loadUrl, so the WebViewClient's host check can use it for
 * navigations from that page.
 */
package be.zaltator.login.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import login.analytics.LoginTracker
import app.login.binding.FinishLoginBinding
import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.VrtLoginResult
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Login screen which finishes the VRT Login process.
 *
 * You can launch this in your activity after a successful gigya login attempt
 */
class VrtFinishLogin : AppCompatActivity() {

    /**
     * Fallback text for failure tracking when no message or exception text is available.
     */
    private val missingDataMessage = "Login was success but data is missing"

    /**
     * Intent extra keys set by callers; EXTRA_RESULT also carries the Result handed back through
     * setResult.
     */
    companion object {
        const val EXTRA_RESULT = "result"
        const val MODE_EXTEND_SCOPE = "mode_extend_scope"
        const val ID_TOKEN = "id_token"
        const val SCOPES = "scopes"
    }

    //region Fields
    private lateinit var binding: FinishLoginBinding

    /**
     * Host of the login URL loaded in the WebView;
     * navigation to this host stays inside the WebView
     */
    private var redirectHost: String? = null
    //endregion

    //region Lifecycle methods

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FinishLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val extendScopesMode = intent?.getBooleanExtra(MODE_EXTEND_SCOPE, false) ?: false
        val idToken = intent?.getStringExtra(ID_TOKEN)
        val gigyaLoginSuccess = intent?.getParcelableExtra<Result>(EXTRA_RESULT) as? Result.GigyaLoginSuccess
        // The scopes extra is comma-separated, so "a,b" becomes ["a","b"]; when it is absent the
        // list is null, which normal mode allows and passes on to createAuthToken.
        val scopes = intent?.getStringExtra(SCOPES)?.split(",")

        // Normal mode needs a Result.GigyaLoginSuccess; any other Result subtype casts to null and
        // throws here, during onCreate.
        if (extendScopesMode.not() && gigyaLoginSuccess == null) {
            throw IllegalArgumentException("No LoginSuccess provided in the intent extras; use `.putExtra(EXTRA_RESULT, result)` to provide the acquired Gigya login tokens")
        } else if (extendScopesMode && (idToken == null || scopes == null)) {
            throw IllegalArgumentException("No id_token or scopes list provided while scope extend mode was requested")
        }


        binding.buttonCancel.setOnClickListener {
            // Cancel returns RESULT_FIRST_USER with no data, unlike success and failure, which
            // both use RESULT_OK.
            setResult(Activity.RESULT_FIRST_USER)
            finish()
        }

        val webSettings: WebSettings = binding.finishWebview.settings
        // JavaScript must be on for the oidcLogin bridge registered below to be reachable from the
        // page.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        binding.finishWebview.webViewClient = object : WebViewClient() {
            // Set from the first URL that passes through handleUrl and unchanged afterwards.
            private var initialHost: String? = null

            private fun handleUrl(url: String, isMainFrame: Boolean): Boolean {
                val uri = Uri.parse(url)
                initialHost = initialHost ?: uri.host

                //Open external browser if the frame host is neither the first host nor the redirect host
                val isExternalBrowseAction = uri.host != initialHost && uri.host != redirectHost

                // Only main-frame navigations leave the WebView; with first host A and redirect
                // host B, a main-frame link to host C opens externally, while a subframe load of C
                // stays inside.
                if (isExternalBrowseAction && isMainFrame) {
                    try {
                        // NEW_TASK starts the external handler in its own task; returning true
                        // stops the WebView from loading the URL itself.
                        startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        return true
                    } catch (notFound: ActivityNotFoundException) {
                        //If we can't handle the navigation with the default action, pass the click to the WebView to handle
                        return false
                    }
                }
                return false
            }

            // The initial progress view is hidden and the WebView revealed after any page
            // finishes, including later ones.
            override fun onPageFinished(view: WebView?, url: String) {
                binding.initProgress.visibility = View.GONE
                binding.finishWebview.visibility = View.VISIBLE
            }

            // The older overload gives no frame information, so every URL is treated as a
            // main-frame navigation.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(url, true)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url.toString(), request.isForMainFrame)
            }
        }
        binding.finishWebview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.webProgress.progress = newProgress
                // The bar stays visible while loading and hides only when progress reaches 100.
                binding.webProgress.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }
        // Exposed to page scripts as window.android; a null argument is reported as a failure
        // instead of being parsed.
        binding.finishWebview.addJavascriptInterface(object {
            @JavascriptInterface
            fun oidcLogin(loginResultJson: String?) {
                loginResultJson?.let { parseLoginResult(it) }
                        ?: finishWithFailure("No login result")
            }
        }, "android")

        // Waits for the cookie-removal callback before building the URL, so the login page never
        // starts with cookies left from earlier sessions.
        lifecycleScope.launch {

            // Start from an empty cookie store before loading the login page
            suspendCoroutine<Boolean> { cont ->
                CookieManager.getInstance().removeAllCookies { cont.resume(it) }
            }

            val urlToLoad: String = when (extendScopesMode) {
                // The non-null assertions rely on the validation above, which throws when these
                // extras are missing for the chosen mode.
                true -> VrtLogin.buildAuthorizeUrl(idToken!!, scopes!!)
                false -> VrtLogin.createAuthToken(gigyaLoginSuccess!!.gigyaTokens, scopes)
            }

            // The host is read before the analytics id is appended; adding a query value does not
            // change the host.
            redirectHost = Uri.parse(urlToLoad).host

            val urlWithAnalyticsId = LoginTracker.appendAnalyticsIdToUrl(urlToLoad)
            binding.finishWebview.loadUrl(urlWithAnalyticsId)
        }
    }

    //endregion

    //region Private methods

    private fun parseLoginResult(loginResultJson: String) {
        try {
            // The naming policy maps snake_case JSON keys onto the camelCase fields of
            // VrtLoginResult.
            val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
            val vrtLoginResult = gson.fromJson(loginResultJson, VrtLoginResult::class.java)

            // success must be exactly true, so null counts as false, and tokens must be present;
            // otherwise the page's error text becomes the failure message.
            if (vrtLoginResult.success == true && vrtLoginResult.tokens != null) {
                val result = Result.LoginComplete(vrtLoginResult)
                VrtLogin.publishLoginResult(result)
                // Success is tracked with the user's marketingId, which may be null.
                when (result) {
                    is Result.LoginComplete -> LoginTracker.trackLoginSuccess(result.userInfo?.marketingId)
                    is Result.GeneralFailure -> LoginTracker.trackLoginFailure(result.exception.message ?: missingDataMessage)
                    else -> LoginTracker.trackLoginFailure(missingDataMessage)
                }
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT, result))
                finish()
            } else {
                finishWithFailure(vrtLoginResult.error)
            }
        } catch (e: Exception) {
            // Malformed JSON or any other exception becomes a failure with a null message, so
            // tracking records the fallback text.
            finishWithFailure(message = null, exception = e)
        }
    }

    /**
     * Failures also finish with RESULT_OK; callers tell the outcome apart by the Result type, here
     * a GeneralFailure whose IllegalArgumentException wraps the message and the cause.
     */
    private fun finishWithFailure(message: String?, exception: Exception? = null) {
        LoginTracker.trackLoginFailure(message ?: missingDataMessage)
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT, Result.GeneralFailure(IllegalArgumentException(message, exception))))
        finish()
    }

    //endregion
}
