/*
 * Holds shared login test state: a local LoginBackend started lazily on first use, the per-client
 * config map it serves, and helpers that init VrtLogin against it. Tests call init before each
 * run, register unique accounts through newEmail and loggedIn, and finish a login by fetching the
 * SSO page and publishing the result its script embeds. finishLogin is the step that stores the
 * login, so tests reading VrtLogin's storage depend on it having run.
 */
package app.config

import backend.login.LoginBackend
import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.Env
import be.zaltator.login.userservices.model.VrtLoginResult
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One login backend replacement for the test JVM: VrtLogin keeps the URLs of its first init for
 * the whole process, so every test inits it with the same ones.
 */
object LoginTestEnv {
    const val CLIENT = "news-app"
    const val PASSWORD = "secret-1"

    /**
     * The rules carry their regexes with slash delimiters, and the error table maps code 403042 to
     * its message.
     */
    private val config = """{"gigya_api_key":"3_local-key",
        "social_providers":[
          {"id":"google","icon":"g","text":"Google","textColor":"#000000","backgroundColor":"#ffffff","borderColor":"#cccccc","enableIos":true,"enableAndroid":true},
          {"id":"apple","icon":"a","text":"Apple","textColor":"#ffffff","backgroundColor":"#000000","borderColor":"#000000","enableIos":true,"enableAndroid":false}],
        "gigya_errors":{"403042":"Wrong email or password"},
        "password_rules":{"min_length":8,"regex":"/^(?=.*\\d).+$/","error_min_length":"Too short","error_regex":"Needs a digit"},
        "password_strength_rules":{"digit":{"regex":"/\\d/","weight":"2"}},
        "email_rules":{"regex":"/^\\S+@\\S+$/","error_regex":"Invalid email"},
        "footer_logos":[{"id":"news","href":"http://127.0.0.1/news.png","alt":"News"}]}"""

    /** The configs the backend serves, per client; a test may change one for a while. */
    val configs = ConcurrentHashMap(mapOf(CLIENT to config))
    /**
     * Started once on first access and kept for the whole JVM, so all tests share one backend and
     * its accounts.
     */
    val backend: LoginBackend by lazy { LoginBackend(configs).start() }
    private val accounts = AtomicInteger()

    fun init() = VrtLogin.init(
        RuntimeEnvironment.getApplication(), CLIENT, backend.loginBffUrl,
        env = Env.Local(backend.loginServicesUrl, backend.profilePageUrl),
        analyticsContext = mapOf("app_name" to "news", "page_platform" to "web")
    )

    /**
     * The counter makes addresses unique within the process, and nanoTime keeps them apart across
     * test instances.
     */
    fun newEmail() = "user${accounts.incrementAndGet()}-${System.nanoTime()}@example.org"

    /** Loads the SSO page as the finish screen does and publishes what its script hands over. */
    fun finishLogin(url: String): Result {
        // Fails with a null-pointer error if the response has no body.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        // The non-greedy group takes only the JSON between the first matching script tags, and a
        // page without that tag fails on find.
        val json = Regex("""<script id="login-result" type="application/json">(.*?)</script>""").find(page)!!.groupValues[1]
        // Maps snake_case JSON keys onto the camelCase fields of VrtLoginResult.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        // Publishing makes the result the stored login, just as the finish screen would.
        return Result.LoginComplete(gson.fromJson(json, VrtLoginResult::class.java)).also { VrtLogin.publishLoginResult(it) }
    }

    /** Registers a new account and finishes its login with [scopes]. */
    suspend fun loggedIn(scopes: List<String> = listOf("openid")): Result.LoginComplete {
        // A fresh address makes each call create a new account rather than hit an existing one.
        val success = VrtLogin.register(newEmail(), PASSWORD)
        assertTrue(success.toString(), success is Result.GigyaLoginSuccess)
        // The Gigya tokens are exchanged for an SSO URL, and loading that URL completes the login.
        return finishLogin(VrtLogin.createAuthToken((success as Result.GigyaLoginSuccess).gigyaTokens, scopes)) as Result.LoginComplete
    }
}
