package store.stefano.lynkinstaller.auth

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import store.stefano.lynkinstaller.Strings
import store.stefano.lynkinstaller.adb.VehicleVinReader

/**
 * Signs the user in to the store account through Supabase's REST auth API and keeps the session in
 * [SecureTokenStore]. Every call returns an [AuthResult] whose error message comes from [Strings].
 */
class AuthManager(private val tokenStore: SecureTokenStore = SecureTokenStore()) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun isAuthenticated(): Boolean = tokenStore.session != null

    /** The stored session, for the transfer to the store app on the vehicle. */
    fun sessionPayload(): AuthSessionPayload? = tokenStore.session

    fun signIn(username: String, password: String): AuthResult {
        if (username.isBlank() || password.isBlank()) return AuthResult.Error(Strings.errorEmptyCredentials)
        val body = JSONObject().put("email", username.trim()).put("password", password)
        return requestToken("password", body) { code -> AuthResult.Error(Strings.loginErrorFailed.format(code)) }
    }

    /** Trades the refresh token for a new session; a refused refresh token ends the session. */
    fun refreshSession(): AuthResult {
        val refreshToken = tokenStore.session?.refreshToken ?: return AuthResult.Error(Strings.errorSessionExpired)
        val body = JSONObject().put("refresh_token", refreshToken)
        return requestToken("refresh_token", body) { code ->
            if (code in 400..499) tokenStore.clear()
            AuthResult.Error(Strings.errorSessionExpired)
        }
    }

    /** The access token of the stored session, refreshed first when it has expired. */
    fun ensureValidSession(): AuthResult {
        val session = tokenStore.session ?: return AuthResult.Error(Strings.errorSessionExpired)
        if (System.currentTimeMillis() / 1000 >= session.expiresAt) return refreshSession()
        return AuthResult.Success(session.accessToken)
    }

    /** Forgets the session here at once; the server-side logout runs off the caller's (UI) thread. */
    fun signOut() {
        val session = tokenStore.session ?: return
        tokenStore.clear()
        if (!SupabaseConfig.isConfigured) return
        thread(isDaemon = true) {
            try {
                client.newCall(authorizedPost("/auth/v1/logout", JSONObject(), session.accessToken)).execute().close()
            } catch (_: IOException) {
            }
        }
    }

    /** Binds the vehicle's VIN to the signed-in account. */
    fun bindVin(vin: String): AuthResult {
        val normalized = VehicleVinReader.normalize(vin) ?: return AuthResult.Error(Strings.loginErrorInvalidVin)
        if (!SupabaseConfig.isConfigured) return AuthResult.Error(Strings.errorSupabaseNotConfigured)
        val session = ensureValidSession()
        if (session !is AuthResult.Success) return session
        val request = authorizedPost("/rest/v1/rpc/bind_vin", JSONObject().put("p_vin", normalized), session.accessToken)
        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) session else AuthResult.Error(Strings.loginErrorBindVin.format(response.code))
            }
        } catch (e: IOException) {
            AuthResult.Error(Strings.loginErrorBindVinNetwork.format(e.message ?: e.javaClass.simpleName))
        }
    }

    private fun requestToken(grantType: String, body: JSONObject, onRefused: (Int) -> AuthResult): AuthResult {
        if (!SupabaseConfig.isConfigured) return AuthResult.Error(Strings.errorSupabaseNotConfigured)
        val request = Request.Builder()
            .url("${SupabaseConfig.url}/auth/v1/token?grant_type=$grantType")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .post(body.toString().toRequestBody(JSON))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return onRefused(response.code)
                val json = JSONObject(response.body?.string().orEmpty())
                val accessToken = json.optString("access_token")
                if (accessToken.isBlank()) return AuthResult.Error(Strings.loginErrorNoToken)
                val user = json.optJSONObject("user")
                tokenStore.save(
                    AuthSessionPayload(
                        accessToken = accessToken,
                        refreshToken = json.optString("refresh_token"),
                        expiresAt = json.optLong("expires_at", System.currentTimeMillis() / 1000 + json.optLong("expires_in")),
                        userId = user?.optString("id").orEmpty(),
                        email = user?.optString("email").orEmpty(),
                    )
                )
                AuthResult.Success(accessToken)
            }
        } catch (e: Exception) {
            // IOException from the call, or JSONException from a body that is not a session.
            AuthResult.Error(Strings.loginErrorNetwork.format(e.message ?: e.javaClass.simpleName))
        }
    }

    private fun authorizedPost(path: String, body: JSONObject, accessToken: String) = Request.Builder()
        .url(SupabaseConfig.url + path)
        .addHeader("apikey", SupabaseConfig.anonKey)
        .addHeader("Authorization", "Bearer $accessToken")
        .post(body.toString().toRequestBody(JSON))
        .build()

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
