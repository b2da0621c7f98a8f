/*
 * Wraps Gigya account login, registration, linking, logout and password reset as suspend calls
 * that return a Result, and keeps the finished login in LoginStorage. The caller must run init
 * first; the first call that needs Gigya then fetches the remote config, sets up the Gigya account
 * with its API key and caches the config so later calls skip this step. Each Gigya callback is
 * turned into a coroutine result through suspendCoroutine and GigyaAuthLoginCallback. Token
 * refresh, scope extension and URL building go through the lazily created AuthService, and
 * successful results are written back with publishLoginResult.
 */
package app.config

import android.app.Application
import android.content.Context
import android.util.Log
import app.login.network.AuthService
import be.zaltator.login.core.model.GigyaTokens
import be.zaltator.login.core.model.IsAvailableLogin
import be.zaltator.login.core.model.LoginRequiredException
import be.zaltator.login.core.model.MissingTokensException
import be.zaltator.login.core.model.Result
import be.zaltator.login.core.model.Result.LoginComplete
import be.zaltator.login.userservices.model.Config
import be.zaltator.login.userservices.model.Env
import com.gigya.android.sdk.Gigya
import com.gigya.android.sdk.GigyaCallback
import com.gigya.android.sdk.GigyaLogger
import com.gigya.android.sdk.GigyaLoginCallback
import com.gigya.android.sdk.account.models.GigyaAccount
import com.gigya.android.sdk.api.GigyaApiResponse
import com.gigya.android.sdk.interruption.link.ILinkAccountsResolver
import com.gigya.android.sdk.interruption.link.LinkAccountsResolver
import com.gigya.android.sdk.network.GigyaError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import login.analytics.LoginTracker
import login.storage.LoginStorage
import java.io.File

/**
 * Entrypoint to initialise VRT Login state.
 * You should call [init] once in your [Application] onCreate.
 * Later on you initiate logins through [loginWithPassword], [loginWithProvider] or [register]
 * When successful the login result _should_ be saved through [publishLoginResult], which
 * stores it in [loginStorage].
 */
object VrtLogin {


    /**
     * The AuthService is built on first access from the lateinit fields that init sets, so reading
     * apiClient before init throws UninitializedPropertyAccessException, and a later init call
     * does not change a client that already exists.
     */
    private val apiLazy = lazy {
        AuthService(env, loginBff, client, cacheDir, debugMode)
    }

    private val apiClient: AuthService get() = apiLazy.value

    /**
     * Built on first use with the context and diagnostics callback from init, so the same ordering
     * rule as apiLazy applies.
     */
    private val stateLazy = lazy {
        LoginStorage(context, diagnosticsCallback)
    }
    val loginStorage: LoginStorage get() = stateLazy.value
    //region init properties
    private lateinit var client: String
    private lateinit var loginBff: String

    private lateinit var apiDomain: String

    private lateinit var env: Env
    /**
     * Not lateinit because a Boolean cannot be; it stays false until init sets it.
     */
    private var debugMode = false
    private lateinit var cacheDir: File
    private lateinit var context: Context
    /**
     * Also marks that Gigya has been set up: ensureInit only assigns it after the Gigya account
     * init succeeds.
     */
    private lateinit var config: be.zaltator.login.userservices.model.Config

    /**
     * Handed to LoginStorage when that storage is first created.
     */
    private lateinit var diagnosticsCallback: (Exception) -> Unit

    /**
     * Public and lateinit, so reading it before init throws.
     */
    lateinit var analyticsContext : Map<String, String>
    //endregion init properties

    public fun init(app: Application, client: String, loginBff: String, apiDomain: String = "eu1.gigya.com", env: Env = Env.Production, analyticsContext: Map<String, String> = emptyMap(), debugMode: Boolean = false, diagnosticsCallback: (Exception) -> Unit = {}) {
        // Only stores settings and registers the app with Gigya; nothing goes over the network
        // here, because the Gigya API key comes from the remote config that ensureInit fetches
        // later.
        context = app
        Gigya.setApplication(app)
        GigyaLogger.setDebugMode(debugMode)
        this.apiDomain = apiDomain
        this.loginBff = loginBff
        this.env = env
        this.client = client
        this.analyticsContext = analyticsContext
        this.debugMode = debugMode
        this.diagnosticsCallback = diagnosticsCallback
        // Taken from the application so that AuthService can use the app's cache directory.
        this.cacheDir = app.cacheDir
    }

    /**
     * Runs [block] once the remote config is loaded and Gigya is initialised;
     * failures are handed to [onError].
     */
    private suspend fun <T> ensureInit(block: suspend (AuthService) -> T, onError: suspend (Exception) -> T): T {
        // A missing context shows that init never ran; the error goes through onError instead of
        // being thrown, so each wrapper reports it in its own form.
        if (!this::context.isInitialized)
        {
            val msg = "Call through init() before using VrtLogin"
            Log.e("VrtLogin", msg)
            return onError(IllegalStateException(msg))
        }
        // Fast path: once the config is cached, the block runs without another fetch.
        if (this::config.isInitialized) return block(apiClient)
        try {
            // The config fetch runs on the IO dispatcher; its gigyaApiKey together with apiDomain
            // from init sets up the Gigya account.
            val cfg = withContext(Dispatchers.IO) { apiClient.fetchConfig() }
            val acc = Gigya.getInstance(GigyaAccount::class.java)
            acc.init(cfg.gigyaApiKey, apiDomain)
            // The config is assigned only after Gigya init succeeds, so a failed fetch or init is
            // retried on the next call.
            config = cfg
            return block(apiClient)
        } catch (e: Exception) {
            // The try covers block as well, so an exception thrown inside the caller's block also
            // ends up in onError.
            return onError(e)
        }
    }

    /**
     * Turns any init or block failure into Result.GeneralFailure with the exception.
     */
    private suspend fun ensureInitForResult(block: suspend (AuthService) -> Result): Result =
        ensureInit(block) { Result.GeneralFailure(it) }

    /**
     * Turns init or block failures into null; callers such as isEmailAvailable map that null to
     * their own default.
     */
    private suspend fun <T> ensureInitOrNull(block: suspend (AuthService) -> T?): T? =
        ensureInit(block) { null }

    /**
     * Attempt to link a site account to an existing social account. The [regToken] received from a
     * conflicting account should be provided.
     * The result comes from the Gigya login callback.
     */
    suspend fun linkSiteToSocialAccount(loginID: String, password: String, regToken: String) : Result {
        // loginMode "link" with the regToken from a conflict response asks Gigya to attach these
        // site credentials to the conflicting account.
        return ensureInitForResult { suspendCoroutine { cont ->
            Gigya.getInstance(GigyaAccount::class.java).login(
                mapOf("loginID" to loginID,
                "password" to password,
                "loginMode" to "link",
                "regToken" to regToken), GigyaAuthLoginCallback(cont))
        } }
    }
    /**
     * Attempt to link a secondary social account to an existing social account. The [regToken] received from a
     * conflicting account should be provided.
     * The result comes from the Gigya login callback.
     */
    suspend fun linkSocialToSocialAccount(loginId: String, regToken: String) : Result {
        return ensureInitForResult { suspendCoroutine { cont ->
            Gigya.getInstance(GigyaAccount::class.java).login(loginId, mapOf("loginMode" to "link", "regToken" to regToken), GigyaAuthLoginCallback(cont))
        } }
    }
    /**
     * Logs out, then logs in with site credentials through Gigya.
     */
    suspend fun loginWithPassword(loginID: String, password: String) : Result {
        return ensureInitForResult {
            // This nested logout runs its own ensureInitOrNull, which takes the fast path because
            // config is already set, and clears the stored login before the new attempt.
            logout()
            suspendCoroutine { cont ->
                Gigya.getInstance(GigyaAccount::class.java).login(loginID, password, GigyaAuthLoginCallback(continuation = cont))
            }
        }
    }
    /**
     * Logs out, then logs in with a social account provider through Gigya.
     */
    suspend fun loginWithProvider(provider: String) : Result {
        return ensureInitForResult {
            logout()
            // The exact lowercase string "facebook" is the only provider that gets the Facebook
            // SDK set up; other provider names go straight to Gigya.
            if (provider == "facebook") {
                // Facebook SDK setup before a Facebook login
                com.facebook.FacebookSdk.setAutoInitEnabled(true)
                com.facebook.FacebookSdk.fullyInitialize()
            }
            suspendCoroutine { cont ->
                Gigya.getInstance(GigyaAccount::class.java).login(provider, mutableMapOf(), GigyaAuthLoginCallback(continuation = cont))
            }
        }
    }
    /**
     * Builds an SSO login URL from the given Gigya tokens and scopes.
     */
    fun createAuthToken(gigyaTokens: GigyaTokens, scopes: List<String>?) : String {
        // Returns a URL, not a token; it uses apiClient without ensureInit, so init must already
        // have run. Null scopes are passed on unchanged.
        return apiClient.buildUidSsoLoginUrl(gigyaTokens.uid, gigyaTokens.uidSignature, gigyaTokens.signatureTimestamp, scopes)
    }

    // Reports the outcome of the Gigya logout to the tracker.
    private class LogoutCallback(private val marketingId: String?) : GigyaCallback<GigyaApiResponse>() {
        /**
         * A null error or one without a message is still tracked, with a fixed text.
         */
        override fun onError(e: GigyaError?) {
            LoginTracker.trackLogoutFailure(e?.localizedMessage ?: "Gigya reported logout failure without message")
        }

        override fun onSuccess(response: GigyaApiResponse?) {
            LoginTracker.trackLogoutSuccess(marketingId)
        }

    }

    /**
     * Clears the stored login and logs out of Gigya.
     */
    suspend fun logout() {
        ensureInitOrNull {
            // The stored login is read before clear so that its marketing ID can still reach the
            // logout tracker.
            val current = loginStorage.loadStoredLogin().loginComplete
            loginStorage.clear()
            val marketingId = current?.userInfo?.marketingId
            // The Gigya logout is asynchronous and is not awaited, so logout returns before
            // LogoutCallback fires.
            Gigya.getInstance(GigyaAccount::class.java).logout(LogoutCallback(marketingId))
        }
    }
    /**
     * Saves the given result to the login storage when it is a completed login, or null otherwise.
     */
    fun publishLoginResult(loginResult: Result)
    {
        // Any Result other than LoginComplete is cast to null, and saveLogin receives null.
        loginStorage.saveLogin(loginResult as? LoginComplete)
    }
    suspend fun getProfilePageUrl(): String?
    {
        // A failed refresh gives a null id token, and the profile URL is then built without one.
        val refresh = refreshTokens()
        val currentId = if (refresh is LoginComplete) refresh.tokens.idToken else null
        return apiClient.buildProfilePageUrl(env, currentId)
    }
    suspend fun getProviders(forAndroid: Boolean = true): List<be.zaltator.login.userservices.model.SocialProvider>? {
        return ensureInitOrNull {
            try {
                // Fetches the config again instead of reading the cached one. With forAndroid true
                // only providers with enableAndroid are kept; with false all of them are. A null
                // provider list stays null.
                apiClient.fetchConfig().socialProviders?.filter { !forAndroid || it.enableAndroid }
            } catch (e: Exception) {
                // Any fetch error gives null, as in getRulesConfig, instead of reaching the caller.
                null
            }
        }
    }

    suspend fun refreshTokens(): Result = withContext(Dispatchers.IO) {
        // With no stored refresh token the call returns LoginRequiredException as a failure and
        // makes no network request.
        val refresh = loginStorage.loadStoredLogin().loginComplete?.tokens?.refreshToken
            ?: return@withContext Result.GeneralFailure(LoginRequiredException())
        try {
            // Goes straight to apiClient without ensureInit, so init must already have run.
            val login = apiClient.refreshTokens(refresh)
            val result = Result.LoginComplete(login)
            if (result is LoginComplete || (result is Result.GeneralFailure && result.causedLogout)) {
                publishLoginResult(result)
            }
            result
        } catch (e: Exception) {
            // Network or parse errors come back as GeneralFailure, and the stored login is left as
            // it was.
            Result.GeneralFailure(e)
        }
    }

    suspend fun register(loginID: String, password: String) : Result {
        return ensureInitForResult {
            // Like the login calls, it clears any current session before registering.
            logout()
            suspendCoroutine { cont ->
                Gigya.getInstance(GigyaAccount::class.java).register(loginID, password, GigyaAuthLoginCallback(continuation = cont))
            }
        }
    }
    suspend fun getRulesConfig(): Config? = ensureInitOrNull {
        try {
            // A failed fetch becomes null here, and a failed init also becomes null through
            // ensureInitOrNull.
            it.fetchConfig()
        }
        catch (e: Exception)
        {
            null
        }
    }

    fun buildAuthorizeUrl(idTokenHint: String, scopes: List<String>) : String {
        // Builds the URL from the given id token hint without refreshing tokens first.
        return apiClient.buildSsoLoginUrl(idTokenHint, scopes)
    }
    suspend fun extendScope(scopes: List<String>): Result = withContext(Dispatchers.IO) {
        // Tokens are refreshed first so the login request carries a current id token; if the
        // refresh fails, that failure is returned as it is at the end.
        val refreshed = refreshTokens()
        if (refreshed is LoginComplete) {
            val idTokenHint = refreshed.tokens.idToken
            try {
                // The requested scopes are added to the current token scopes, so the new login
                // keeps the existing grants.
                val extended = refreshed.tokens.scopes() + scopes
                val login = apiClient.login(idTokenHint, extended.toList())
                val result = Result.LoginComplete(login)
                if (result is LoginComplete) {
                    publishLoginResult(result)
                }
                return@withContext result
            } catch (e: Exception) {
                return@withContext Result.GeneralFailure(e)
            }
        }
        return@withContext refreshed
    }
    suspend fun forgotPassword(loginID: String) : Result {
        return ensureInitForResult {
            // Gigya errors become GigyaFailure and success becomes GeneralSuccess; no tracking
            // happens here, unlike the login callbacks.
            suspendCoroutine { cont ->
                Gigya.getInstance(GigyaAccount::class.java).forgotPassword(loginID, object : GigyaCallback<GigyaApiResponse>() {
                    override fun onError(error: GigyaError) {
                        cont.resume(Result.GigyaFailure(error))
                    }

                    override fun onSuccess(response: GigyaApiResponse?) {
                        cont.resume(Result.GeneralSuccess())
                    }
                })
            }
        }
    }
    suspend fun getUserAndTokens(forceRefresh: Boolean = true): Result = withContext(Dispatchers.IO) {
        val login = loginStorage.loadStoredLogin()
        val loginComplete = login.loginComplete ?: return@withContext Result.GeneralFailure(MissingTokensException())
        // Stored tokens are returned without a network call when forceRefresh is false, or when
        // isExpired is exactly false. For example, forceRefresh true with isExpired null or true
        // leads to a refresh.
        if (!forceRefresh || login.isExpired == false) {
            return@withContext loginComplete
        }
        refreshTokens()
    }

    /**
     * Answers true, meaning available, when init fails, when Gigya reports an error, or when the
     * response cannot be read.
     */
    suspend fun isEmailAvailable(loginID: String): Boolean = ensureInitOrNull {
        suspendCoroutine<Boolean> { cont ->
            Gigya.getInstance(GigyaAccount::class.java).send("accounts.isAvailableLoginID", mapOf("loginID" to loginID), object : GigyaCallback<GigyaApiResponse>() {
                override fun onError(error: GigyaError?) {
                    cont.resume(true)
                }

                override fun onSuccess(response: GigyaApiResponse?) {
                    // A missing response or an unreadable isAvailable also leads to true.
                    val resp = response?.parseTo(IsAvailableLogin::class.java)
                    cont.resume(resp?.isAvailable ?: true)
                }
            })
        }
    } ?: true

    /**
     * Each Gigya outcome resumes the suspended login call once with a matching Result; the login
     * failure tracker is called only on onError.
     */
    private class GigyaAuthLoginCallback(
        private val continuation: Continuation<Result>,
    ) : GigyaLoginCallback<GigyaAccount>() {
        override fun onConflictingAccounts(response: GigyaApiResponse, resolver: ILinkAccountsResolver) {
            // The cast throws ClassCastException if Gigya passes a different resolver type.
            val resolverCast = resolver as LinkAccountsResolver
            val loginId = resolverCast.conflictingAccounts.loginID
            // Only the first login provider of the conflicting account is reported; an empty
            // provider list makes first() throw NoSuchElementException.
            val provider = resolverCast.conflictingAccounts.loginProviders.first()
            val regToken = resolverCast.regToken
            continuation.resume(
                Result.GigyaAccountsConflict(
                    loginId,
                    provider,
                    regToken
                )
            )
        }

        /**
         * Falls back to the error code when Gigya gives no localized message.
         */
        override fun onError(error: GigyaError) {
            LoginTracker.trackLoginFailure(error.localizedMessage ?: "Gigya error ${error.errorCode}")
            continuation.resume(Result.GigyaFailure(error))
        }

        /**
         * A login the user cancels comes back as UserCanceled, not as a failure.
         */
        override fun onOperationCanceled() {
            continuation.resume(Result.UserCanceled())
        }

        override fun onSuccess(account: GigyaAccount?) {
            continuation.resume(Result.GigyaLoginSuccess(account))
        }
    }
}
