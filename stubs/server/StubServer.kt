// Stand-in for the identity server, tenant lookup, global configuration and service API that can't be had here.
package com.mirevia.mifitness.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A measurement SaveReport accepted, with the email of the user whose token sent it. */
data class Report(val user: String, val tenant: String, val name: String, val value: Int, val date: String)

/** A signed-in session, shaped like the app's saved MiAuth record. */
data class Tokens(val accessToken: String, val refreshToken: String, val idToken: String, val tokenEndpoint: String)

/**
 * HTTPS on 127.0.0.1:443 for every host in stubs/server/hosts, dispatched by the Host header.
 * Files are read relative to the working directory (the project root): the data file and avatar
 * from stubs/server, the key store from target/stub-server/server.p12 (or -Dstubserver.keystore).
 */
object StubServer {
    const val PRODUCTION_ISSUER = "https://login.provider.example"
    const val QA_ISSUER = "https://qalogin.provider.example"
    /** The scope the app's authorization request asks for. */
    const val APP_SCOPE = "openid profile offline_access webapi tenant_code employee_code"
    const val ACCESS_TOKEN_SECONDS = 3600L

    private var server: HttpsServer? = null
    private val reportList = CopyOnWriteArrayList<Report>()
    private val tokenMap = ConcurrentHashMap<String, String>()

    /** Every measurement SaveReport accepted, oldest first. */
    val reports: List<Report> get() = reportList.toList()

    /** The last device token PushNotification/Post registered, by user email. */
    val deviceTokens: Map<String, String> get() = tokenMap.toMap()

    /** Binds 127.0.0.1:443 on the first call; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        check(data.clients.isNotEmpty() && avatar.isNotEmpty()) { "broken $DIR/data.json or avatar.png" }
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        val keyFile = File(System.getProperty("stubserver.keystore", "target/stub-server/server.p12"))
        check(keyFile.isFile) { "no key store at ${keyFile.absolutePath}: run stubs/server/make-cert.sh target" }
        keyFile.inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // without TCP_NODELAY every small response waits out a delayed ACK (~40 ms)
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true")
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        } catch (e: BindException) {
            throw IllegalStateException("127.0.0.1:443 is taken (another process, or StubServer loaded by another class loader)", e)
        }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { dispatch(it) }
        s.start()
        server = s
    }

    /** Forgets the kept reports and device tokens. */
    fun reset() {
        reportList.clear()
        tokenMap.clear()
    }

    /**
     * Issues the tokens a finished sign-in would give (scope APP_SCOPE), with a registered refresh
     * token, as if at [issuedAt] (epoch seconds): the access token expires an hour after that.
     */
    fun issueTokens(
        email: String,
        issuer: String = PRODUCTION_ISSUER,
        issuedAt: Long = now(),
        clientId: String = "YOUR_CLIENT_ID"
    ): Tokens {
        require(issuer in ISSUERS) { "unknown issuer $issuer" }
        requireNotNull(client(clientId)) { "unknown client $clientId" }
        val u = requireNotNull(user(email)) { "unknown user $email" }
        val t = Identity.issue(issuer, clientId, u, APP_SCOPE, null, issuedAt)
        return Tokens(t["access_token"] as String, t["refresh_token"] as String, t["id_token"] as String, "$issuer/connect/token")
    }

    internal fun keepReports(items: List<Report>) = reportList.addAll(items)
    internal fun keepDeviceToken(email: String, token: String) = tokenMap.put(email, token)

    private fun dispatch(ex: HttpExchange) {
        val call = Call(ex)
        try {
            val lookupIssuer = TENANT_LOOKUP[call.host]
            when {
                "https://${call.host}" in ISSUERS -> Identity.handle(call, "https://${call.host}")
                lookupIssuer != null -> Services.getTenant(call, lookupIssuer)
                call.host == "global-api.example" -> Services.globalConfig(call)
                else -> Services.tenantHosts(call)
            }
        } catch (f: Fail) {
            call.send(f.status, f.body.toByteArray(), f.type)
        } catch (e: Exception) {
            e.printStackTrace()
            call.send(500, errorJson("server_error", e.toString()).toByteArray(), JSON)
        } finally {
            ex.close()
        }
    }
}

// ---- data --------------------------------------------------------------------------------------

internal class ClientEntry(val id: String, val secret: String, val redirectUris: List<String>, val postLogoutRedirectUris: List<String>)

internal class TenantEntry(
    val code: String, val AcrConfigs: JsonObject, val ServiceProvider: String, val MobileServiceProvider: String,
    val ContentProvider: String, val IdentityProvider: String, val encryptDbSchemaCode: String,
    val permissionStr: String, val tenant: JsonObject
)

internal class UserEntry(
    val email: String, val password: String, val tenant: String, val name: String, val employeeCode: Int,
    val preferred_username: String, val imageUrl: String, val roles: List<String>, val designation: String,
    val dateOfBirth: String, val dateOfAppointment: String, val phone: String, val orgLevels: List<String>
)

internal class DataFile(val clients: List<ClientEntry>, val tenantDefaults: JsonObject, val tenants: List<TenantEntry>, val users: List<UserEntry>)

internal const val DIR = "stubs/server"
internal val ISSUERS = setOf(StubServer.PRODUCTION_ISSUER, StubServer.QA_ISSUER)
/** Tenant lookup host -> the issuer whose client-credentials tokens it accepts. */
internal val TENANT_LOOKUP = mapOf("identity.example" to StubServer.PRODUCTION_ISSUER, "identity-qa.example" to StubServer.QA_ISSUER)

internal val gson = GsonBuilder().serializeNulls().create()
internal val data: DataFile by lazy { File("$DIR/data.json").reader().use { gson.fromJson(it, DataFile::class.java) } }
internal val avatar: ByteArray by lazy { File("$DIR/avatar.png").readBytes() }

internal fun client(id: String?) = data.clients.firstOrNull { it.id == id }
internal fun user(email: String?) = data.users.firstOrNull { it.email.equals(email, ignoreCase = true) }
internal fun tenant(code: String?) = data.tenants.firstOrNull { it.code.equals(code, ignoreCase = true) }
internal fun now() = Instant.now().epochSecond

// ---- HTTP plumbing -----------------------------------------------------------------------------

internal const val JSON = "application/json; charset=utf-8"
internal const val HTML = "text/html; charset=utf-8"

/** Thrown to answer a request with an error. */
internal class Fail(val status: Int, val body: String, val type: String = JSON) : RuntimeException(null, null, false, false)

internal fun errorJson(error: String, description: String): String =
    gson.toJson(mapOf("error" to error, "error_description" to description))

internal fun fail(status: Int, error: String, description: String): Nothing = throw Fail(status, errorJson(error, description))
internal fun notFound(): Nothing = fail(404, "not_found", "no such resource")

/** An HTML error page, for requests a browser makes. */
internal fun page(status: Int, message: String): Nothing =
    throw Fail(status, "<!DOCTYPE html>\n<html><body><h1>Error</h1><p class=\"error\">${esc(message)}</p></body></html>\n", HTML)

internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    .replace("\"", "&quot;").replace("'", "&#39;")

internal fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

/** Appends query parameters (values URL-encoded; null values skipped) to a URI. */
internal fun withQuery(uri: String, vararg params: Pair<String, String?>): String {
    val q = params.filter { it.second != null }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }
    return if (q.isEmpty()) uri else uri + (if ('?' in uri) "&" else "?") + q
}

/** Parses a query string or form body, keeping every value of a name in order. */
internal fun parseForm(raw: String?): Map<String, List<String>> {
    fun dec(s: String) = try { URLDecoder.decode(s, Charsets.UTF_8) } catch (e: IllegalArgumentException) { s }
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }
        .groupBy({ dec(it.substringBefore('=')) }, { dec(it.substringAfter('=', "")) })
}

internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = ex.requestURI.path
    private val query = parseForm(ex.requestURI.rawQuery)
    val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
    private val form by lazy { parseForm(body) }
    val bearer: String?
        get() = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.ifEmpty { null }

    /** The FIRST value of a query parameter. */
    fun q(name: String) = query[name]?.first()
    fun hasQ(name: String) = name in query
    /** The first value of a form field. */
    fun f(name: String) = form[name]?.first()

    fun only(vararg methods: String): Call =
        if (method in methods) this else fail(405, "method_not_allowed", "$method is not allowed here")

    fun send(status: Int, bytes: ByteArray, type: String?) {
        if (type != null) ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    fun json(obj: Any?, status: Int = 200) = send(status, gson.toJson(obj).toByteArray(), JSON)
    fun html(status: Int, page: String) = send(status, page.toByteArray(), HTML)

    fun redirect(location: String) {
        ex.responseHeaders.set("Location", location)
        send(302, ByteArray(0), null)
    }
}

// ---- tokens ------------------------------------------------------------------------------------

private val random = SecureRandom()
private val secret = ByteArray(32).also { random.nextBytes(it) }
private val b64 = Base64.getUrlEncoder().withoutPadding()

private fun hmac(s: String): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(s.toByteArray()) }

internal fun randomToken(): String = b64.encodeToString(ByteArray(32).also { random.nextBytes(it) })

internal fun s256(verifier: String): String =
    b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

/** An HS256 JWT of the claims; null claims are left out. */
internal fun sign(claims: Map<String, Any?>): String {
    val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val body = b64.encodeToString(gson.toJson(claims.filterValues { it != null }).toByteArray())
    return "$head.$body.${b64.encodeToString(hmac("$head.$body"))}"
}

/** The claims of a JWT this server signed, or null if forged, malformed or (when checked) expired. */
internal fun verify(token: String?, checkExpiry: Boolean = true): JsonObject? {
    val parts = token?.split('.') ?: return null
    if (parts.size != 3) return null
    return runCatching {
        val given = Base64.getUrlDecoder().decode(parts[2])
        if (!MessageDigest.isEqual(hmac("${parts[0]}.${parts[1]}"), given)) return null
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        if (checkExpiry && claims["exp"].asLong <= now()) return null
        claims
    }.getOrNull()
}

/** A string-valued member, or null when missing or not a string. */
internal fun JsonObject.str(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

internal fun scopes(claims: JsonObject) = claims.str("scope").orEmpty().split(' ').filter { it.isNotEmpty() }
