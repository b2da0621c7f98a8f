// Replacement for the login services and the login BFF (the real servers are not reachable here; see README).
// A small HTTP server on 127.0.0.1 that serves client configs and issues, refreshes and checks tokens.
package backend.login

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Serves `.well-known/config/{client}` from [clientConfigs] (client id to config JSON) under
 * [loginServicesUrl], and `sso/login`, `sso/autologin`, `sso/refresh` under [loginBffUrl].
 * A UID login is accepted when its UIDSignature is the HMAC-SHA1 of "timestamp_UID" keyed with
 * a client's gigya_api_key. Tokens live [tokenLifetime] seconds; scopes must be granted on the
 * login page before autologin hands them out.
 */
class LoginBackend(private val clientConfigs: Map<String, String>, private val tokenLifetime: Long = 3600, port: Int = 0) {

    private class Session(val uid: String, val scopes: List<String>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val random = SecureRandom()
    private val idTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    private val grantedScopes = ConcurrentHashMap<String, Set<String>>()
    private val marketingIds = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()

    private val root get() = "http://127.0.0.1:${server.address.port}/"
    val loginServicesUrl get() = root
    val loginBffUrl get() = "${root}bff/"
    val profilePageUrl get() = "${root}profile"

    fun start(): LoginBackend = apply {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The UID an access token was issued to, or null for a token this backend never issued. */
    fun userOf(accessToken: String): String? = accessTokens[accessToken]

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        when {
            path.startsWith("/.well-known/config/") -> {
                val config = clientConfigs[path.removePrefix("/.well-known/config/")]
                if (config == null) reply(exchange, 404, "application/json", "{}")
                else reply(exchange, 200, "application/json", config)
            }
            path == "/bff/sso/autologin" -> reply(exchange, 200, "application/json", gson.toJson(autoLogin(query)))
            path == "/bff/sso/refresh" && exchange.requestMethod == "POST" -> {
                val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val session = body.get("refresh_token")?.asString?.let { refreshTokens.remove(it) }
                val result = session?.let { issue(it.uid, it.scopes) } ?: failure("invalid_token", "Unknown refresh token")
                reply(exchange, 200, "application/json", gson.toJson(result))
            }
            path == "/bff/sso/login" -> reply(exchange, 200, "text/html", loginPage(gson.toJson(login(query))))
            path == "/profile" -> {
                val uid = query["id_token_hint"]?.let { idTokens[it] }
                reply(exchange, 200, "text/html", "<html><body><h1>${if (uid == null) "Not logged in" else "Profile $uid"}</h1></body></html>")
            }
            else -> reply(exchange, 404, "text/plain", "Not found")
        }
    }

    /** The login page: with an id token hint it grants the asked scopes, else it checks the UID signature. */
    private fun login(query: Map<String, String>): Map<String, Any?> {
        val scopes = scopes(query["scope"])
        val uid = query["id_token_hint"]?.let { idTokens[it] ?: return failure("login_required", "Unknown id token") }
            ?: query["UID"]?.takeIf { uid ->
                val payload = "${query["signatureTimestamp"]}_$uid"
                clientConfigs.values.any { sign(apiKey(it), payload) == query["UIDSignature"] }
            }
            ?: return failure("invalid_request", "Invalid UID signature")
        grantedScopes.merge(uid, scopes.toSet()) { old, new -> old + new }
        return issue(uid, scopes)
    }

    /** Tokens for a known id token, as long as every asked scope was granted before. */
    private fun autoLogin(query: Map<String, String>): Map<String, Any?> {
        val uid = query["id_token_hint"]?.let { idTokens[it] } ?: return failure("login_required", "Unknown id token")
        val scopes = scopes(query["scope"])
        if (!grantedScopes[uid].orEmpty().containsAll(scopes)) return failure("interaction_required", "Consent needed")
        return issue(uid, scopes)
    }

    private fun issue(uid: String, scopes: List<String>): Map<String, Any?> {
        val idToken = token()
        val refreshToken = token()
        idTokens[idToken] = uid
        refreshTokens[refreshToken] = Session(uid, scopes)
        val marketingId = marketingIds.getOrPut(uid) { token() }
        return mapOf(
            "success" to true,
            "tokens" to mapOf(
                "access_token" to token().also { accessTokens[it] = uid }, "token_type" to "Bearer", "refresh_token" to refreshToken,
                "expires_in" to tokenLifetime, "id_token" to idToken, "video_token" to token(),
                "scope" to scopes.joinToString(" ")
            ),
            "userInfo" to mapOf("sub" to uid, "marketing_id" to marketingId)
        )
    }

    private fun failure(error: String, description: String) =
        mapOf("success" to false, "error" to error, "error_description" to description)

    /** Comma-separated scopes, each once; none asked means openid. */
    private fun scopes(raw: String?) = raw.orEmpty().split(",").filter { it.isNotBlank() }.distinct().ifEmpty { listOf("openid") }

    private fun apiKey(configJson: String) =
        JsonParser.parseString(configJson).asJsonObject.get("gigya_api_key")?.asString.orEmpty()

    private fun sign(key: String, payload: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(payload.toByteArray()))
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    /** The page hands its result to the app's `android.oidcLogin` JavaScript interface. */
    private fun loginPage(resultJson: String) = """<!DOCTYPE html><html><body>
<script id="login-result" type="application/json">$resultJson</script>
<script>android.oidcLogin(document.getElementById("login-result").textContent)</script>
</body></html>"""

    private fun params(rawQuery: String?): Map<String, String> = rawQuery.orEmpty().split("&")
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
