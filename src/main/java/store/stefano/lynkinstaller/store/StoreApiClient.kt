/*
 * Fetches the store catalog and downloads the store APK over authenticated GET requests. Both
 * operations go through executeAuthorized, which gets a session token from AuthManager, sends
 * bearer and apikey headers, and on a 401 forces one refresh and repeats the request.
 * fetchStoreUpdateInfo returns null on any error. downloadStoreApk calls it first to choose the
 * APK file name, then streams the body into a .part file and renames that file into place.
 */
package store.stefano.lynkinstaller.store

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import store.stefano.lynkinstaller.Strings
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.auth.SupabaseConfig

class StoreApiClient(
    private val tokenStore: SecureTokenStore = SecureTokenStore(),
    private val authManager: AuthManager = AuthManager(),
) {
    /**
     * The five-minute read timeout bounds the wait between received bytes, so slow APK downloads
     * are not cut off mid-stream.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Returns null on any failure. */
    fun fetchStoreUpdateInfo(): StoreUpdateInfo? {
        val base = StoreConfig.apiBase()
        if (base.isBlank()) return null
        val url = base.trimEnd('/') + "/v1/store-catalog"
        return try {
            executeAuthorized(url).use { response ->
                val body = response.body?.string().orEmpty()
                // The body is read before the status check so mapHttpError can take a message from
                // it. The exception thrown here is caught below and becomes null.
                if (!response.isSuccessful) throw mapHttpError(response.code, body)
                StoreUpdateInfo.fromJson(JSONObject(body))
            }
        } catch (_: Exception) {
            null
        }
    }

    fun storeApkDownloadUrl(apkFile: String? = null): String {
        val base = StoreConfig.apiBase().trimEnd('/')
        return if (apkFile.isNullOrBlank()) {
            "$base/v1/store-apk"
        } else {
            "$base/v1/store-apk?file=" + URLEncoder.encode(apkFile, Charsets.UTF_8.name())
        }
    }

    fun downloadStoreApk(destination: File, onProgress: (Int) -> Unit) {
        // Any earlier copy is removed up front; if the delete fails, the method aborts before any
        // network call.
        if (destination.exists() && !destination.delete()) {
            throw IllegalStateException("cannot replace cached store apk")
        }
        val remote = fetchStoreUpdateInfo()
        val apkFile = remote?.apkFile?.takeIf { it.isNotBlank() }
        val url = storeApkDownloadUrl(apkFile)
        executeAuthorized(url).use { response ->
            if (!response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                throw mapHttpError(response.code, body)
            }
            val responseBody = response.body ?: throw IllegalStateException("Empty response")
            // contentLength is -1 when the server sends no length, which turns off percentage
            // reporting in the loop.
            val total = responseBody.contentLength()
            val tmp = File(destination.absolutePath + ".part")
            responseBody.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var downloaded = 0L
                    var lastPct = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            val pct = (downloaded * 100 / total).toInt()
                            // Progress is reported only after a gain of three or more points, plus
                            // the final 100. With a total of 1,000,000 bytes, reaching 20,000
                            // gives 2, which passes because lastPct starts at -1; the next report
                            // then needs 5.
                            if (pct >= lastPct + 3 || pct == 100) {
                                onProgress(pct)
                                lastPct = pct
                            }
                        }
                    }
                    // Without a known length, the caller still gets a single completion signal.
                    if (total <= 0) onProgress(100)
                }
            }
            if (destination.exists() && !destination.delete()) {
                throw IllegalStateException("cannot replace old store apk")
            }
            // Renaming the finished .part file means the destination only exists once the whole
            // body has been copied.
            if (!tmp.renameTo(destination)) {
                throw IllegalStateException("cannot finish store apk download")
            }
        }
    }

    private fun authorizedGet(url: String, accessToken: String) = Request.Builder()
        .url(url)
        .get()
        .addHeader("Authorization", "Bearer $accessToken")
        .addHeader("apikey", SupabaseConfig.anonKey)
        .addHeader("Accept", "application/vnd.android.package-archive")
        .addHeader("User-Agent", "LynkInstaller-Desktop/1.0")
        .build()

    /**
     * The caller owns the returned Response and must close it, as both callers do with use. Only
     * one retry happens: a second 401 is returned and later mapped to SessionExpiredException.
     */
    private fun executeAuthorized(url: String): Response {
        var token = requireAccessToken(refreshIfNeeded = true)
        var response = client.newCall(authorizedGet(url, token)).execute()
        if (response.code == 401) {
            // The first response is closed before the retry so its connection is released.
            response.close()
            token = requireAccessToken(refreshIfNeeded = true, force = true)
            response = client.newCall(authorizedGet(url, token)).execute()
        }
        return response
    }

    private fun requireAccessToken(refreshIfNeeded: Boolean, force: Boolean = false): String =
        when {
            // When force is set, refreshSession is called whatever the cached token holds; this is
            // the path taken after a 401.
            force -> authManager.refreshSession()
            refreshIfNeeded -> authManager.ensureValidSession()
            else -> tokenStore.accessToken?.takeIf { it.isNotBlank() }?.let { AuthResult.Success(it) }
                ?: AuthResult.Error(Strings.errorSessionExpired)
        }.toAccessToken()

    private fun AuthResult.toAccessToken(): String =
        when (this) {
            is AuthResult.Success -> accessToken
            is AuthResult.Error -> throw SessionExpiredException(message)
        }

    private fun mapHttpError(code: Int, body: String): Exception {
        val message = parseErrorMessage(body) ?: "HTTP $code"
        return when (code) {
            401 -> SessionExpiredException(message)
            403 -> IllegalStateException("HTTP 403: $message")
            else -> IllegalStateException("HTTP $code: $message")
        }
    }

    /**
     * A JSON body yields its 'error' field, otherwise 'message'. JSON with neither gives null, so
     * the caller falls back to "HTTP code". A non-JSON body, such as an HTML page, is returned cut
     * to its first 200 characters.
     */
    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            body.take(200).takeIf { it.isNotBlank() }
        }
    }
}
