// Stand-in for the store's cloud, which can't be had here: a plain stand-in for the account service
// (Supabase auth and the VIN binding) and a small working replacement for the store catalog API.
// It answers the requests that AuthManager and StoreApiClient send, from its own state: its users,
// the random tokens it issued (access tokens expire, refresh tokens work once), the VINs bound per
// user, and the APK files in a folder. Started by stubs/start.sh or by the tests, on 127.0.0.1.
// With a state file, the users' ids, the sessions it issued and the bound VINs outlive its restarts,
// as the real service keeps them: read at start, rewritten on each change.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AccountCatalogStandIn(
    port: Int,
    private val anonKey: String,
    /** Sign-in name (the e-mail Supabase expects) to password. */
    users: Map<String, String>,
    private val tokenLifetimeSeconds: Long,
    private val apkDir: File,
    private val stateFile: File? = null,
) {
    private class User(val id: String, val email: String, val password: String)
    private class Session(val user: User, val accessToken: String, val refreshToken: String, val expiresAtMs: Long)

    private val state = stateFile?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    private val users = users.map { (email, password) ->
        User(state.optJSONObject("user_ids")?.optString(email)?.ifEmpty { null } ?: UUID.randomUUID().toString(), email, password)
    }.associateBy { it.email }
    private val sessionsByAccessToken = ConcurrentHashMap<String, Session>()
    private val sessionsByUnusedRefreshToken = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    /** E-mail of the user to the VINs bound to that account. */
    val boundVins = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        state.optJSONArray("sessions")?.forEach { entry ->
            val json = entry as JSONObject
            val user = this.users[json.getString("email")] ?: return@forEach
            val session = Session(user, json.getString("access_token"), json.getString("refresh_token"), json.getLong("expires_at_ms"))
            sessionsByAccessToken[session.accessToken] = session
            if (json.getBoolean("refresh_unused")) sessionsByUnusedRefreshToken[session.refreshToken] = session
        }
        state.optJSONObject("bound_vins")?.let { vins ->
            vins.keySet().forEach { email -> boundVins[email] = ConcurrentHashMap.newKeySet<String>().apply { vins.getJSONArray(email).forEach { add(it as String) } } }
        }
        saveState()
    }

    /** Rewrites the state file, when there is one, with what the stand-in holds now. */
    @Synchronized
    private fun saveState() {
        val file = stateFile ?: return
        val sessions = sessionsByAccessToken.values.map {
            JSONObject().put("email", it.user.email).put("access_token", it.accessToken).put("refresh_token", it.refreshToken)
                .put("expires_at_ms", it.expiresAtMs).put("refresh_unused", sessionsByUnusedRefreshToken.containsKey(it.refreshToken))
        }
        val json = JSONObject()
            .put("user_ids", JSONObject(users.mapValues { it.value.id }))
            .put("sessions", sessions)
            .put("bound_vins", JSONObject(boundVins.mapValues { it.value.sorted() }))
        file.absoluteFile.parentFile.mkdirs()
        val temporary = File(file.absolutePath + ".tmp").apply { writeText(json.toString(2)) }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/auth/v1/token") { respond(it) { token(it) } }
        createContext("/auth/v1/logout") { respond(it) { logout(it) } }
        createContext("/rest/v1/rpc/bind_vin") { respond(it) { bindVin(it) } }
        createContext("/v1/store-catalog") { respond(it) { catalog(it) } }
        createContext("/v1/store-apk") { respond(it) { apk(it) } }
    }

    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val json: JSONObject? = null, val file: File? = null)

    private fun respond(exchange: HttpExchange, handler: () -> Reply) = exchange.use {
        val reply = try {
            handler()
        } catch (e: Exception) {
            Reply(400, error("bad_request", e.message ?: e.javaClass.simpleName))
        }
        println("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.code}")
        when {
            reply.file != null -> {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(reply.code, reply.file.length())
                reply.file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
            }
            reply.json != null -> {
                val body = reply.json.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(reply.code, body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> exchange.sendResponseHeaders(reply.code, -1)
        }
    }

    private fun error(code: String, message: String) = JSONObject().put("error", code).put("message", message)

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })

    private fun apiKeyRefused(exchange: HttpExchange): Reply? =
        if (exchange.requestHeaders.getFirst("apikey") == anonKey) null
        else Reply(401, error("invalid_api_key", "Invalid API key"))

    /** The unexpired session whose access token the request carries as its bearer token. */
    private fun bearer(exchange: HttpExchange): Session? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return sessionsByAccessToken[token]?.takeIf { System.currentTimeMillis() < it.expiresAtMs }
    }

    private fun unauthorized() = Reply(401, error("unauthorized", "JWT expired or invalid"))

    private fun token(exchange: HttpExchange): Reply {
        apiKeyRefused(exchange)?.let { return it }
        val body = body(exchange)
        val user = when (query(exchange)["grant_type"]) {
            "password" -> users[body.optString("email")]?.takeIf { it.password == body.optString("password") }
                ?: return Reply(400, error("invalid_grant", "Invalid login credentials"))
            "refresh_token" -> sessionsByUnusedRefreshToken.remove(body.optString("refresh_token"))?.user
                ?: return Reply(400, error("invalid_grant", "Invalid Refresh Token: Refresh Token Not Found"))
            else -> return Reply(400, error("unsupported_grant_type", "unsupported grant_type"))
        }
        // Both tokens are 32 random bytes in URL-safe Base64. Supabase issues access tokens as
        // signed JWTs whose claims a client can decode, and these opaque strings cannot be decoded
        // that way.
        val session = Session(user, randomToken(), randomToken(), System.currentTimeMillis() + tokenLifetimeSeconds * 1000)
        sessionsByAccessToken[session.accessToken] = session
        sessionsByUnusedRefreshToken[session.refreshToken] = session
        saveState()
        // The user object carries only id and email, while Supabase's token response returns a
        // fuller user record.
        return Reply(
            200,
            JSONObject()
                .put("access_token", session.accessToken)
                .put("token_type", "bearer")
                .put("expires_in", tokenLifetimeSeconds)
                .put("expires_at", session.expiresAtMs / 1000)
                .put("refresh_token", session.refreshToken)
                .put("user", JSONObject().put("id", user.id).put("email", user.email)),
        )
    }

    /** Ends every session of the user, as Supabase's global sign-out does. */
    private fun logout(exchange: HttpExchange): Reply {
        apiKeyRefused(exchange)?.let { return it }
        val user = bearer(exchange)?.user ?: return unauthorized()
        sessionsByAccessToken.values.removeIf { it.user == user }
        sessionsByUnusedRefreshToken.values.removeIf { it.user == user }
        saveState()
        return Reply(204)
    }

    private fun bindVin(exchange: HttpExchange): Reply {
        apiKeyRefused(exchange)?.let { return it }
        val user = bearer(exchange)?.user ?: return unauthorized()
        val vin = body(exchange).optString("p_vin").takeIf { it.isNotBlank() }
            ?: return Reply(400, error("missing_vin", "p_vin is required"))
        boundVins.computeIfAbsent(user.email) { ConcurrentHashMap.newKeySet() }.add(vin)
        saveState()
        println("VIN $vin bound to ${user.email}")
        return Reply(200, JSONObject().put("user_id", user.id).put("vin", vin))
    }

    /** The newest APK in the folder, or the one the request names. */
    private fun apkFile(name: String?): File? =
        if (name == null) apkDir.listFiles { f -> f.isFile && f.name.endsWith(".apk") }?.maxByOrNull { it.lastModified() }
        else File(apkDir, name).takeIf { name == File(name).name && name.endsWith(".apk") && it.isFile }

    private fun catalog(exchange: HttpExchange): Reply {
        bearer(exchange) ?: return unauthorized()
        val apk = apkFile(null) ?: return Reply(404, error("not_found", "no store APK"))
        val manifest = ApkManifest.read(apk.readBytes())
        return Reply(
            200,
            JSONObject()
                .put("apk_file", apk.name)
                .put("package_name", manifest.packageName)
                .put("version_code", manifest.versionCode)
                .put("version_name", manifest.versionName)
                .put("size_bytes", apk.length())
                .put("updated_at", Instant.ofEpochMilli(apk.lastModified()).toString()),
        )
    }

    private fun apk(exchange: HttpExchange): Reply {
        bearer(exchange) ?: return unauthorized()
        val apk = apkFile(query(exchange)["file"]) ?: return Reply(404, error("not_found", "no such store APK"))
        return Reply(200, file = apk)
    }

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
}

/**
 * `--port N --anon-key KEY --user NAME:PASSWORD [--user ...] --token-lifetime SECONDS --apk-dir DIR [--state FILE]`
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it[0].removePrefix("--") }, { it.getOrElse(1) { "" } })
    val standIn = AccountCatalogStandIn(
        port = options["port"]?.single()?.toInt() ?: 0,
        anonKey = options.getValue("anon-key").single(),
        users = options["user"].orEmpty().associate { it.substringBefore(':') to it.substringAfter(':') },
        tokenLifetimeSeconds = options["token-lifetime"]?.single()?.toLong() ?: 3600,
        apkDir = File(options.getValue("apk-dir").single()),
        stateFile = options["state"]?.single()?.let(::File),
    ).start()
    println("Account and catalog stand-in on http://127.0.0.1:${standIn.port}")
}
