package store.stefano.lynkinstaller.auth

import org.json.JSONObject
import store.stefano.lynkinstaller.adb.StoreApkProvider.Companion.STORE_PACKAGE

/** The signed-in session, as the store app on the vehicle needs it to go on signed in. */
data class AuthSessionPayload(
    val accessToken: String,
    val refreshToken: String,
    /** Epoch seconds after which the access token is no longer valid. */
    val expiresAt: Long,
    val userId: String,
    val email: String,
)

/** Hands the session to the store app: a JSON file in that Android user's storage for the store. */
object AuthSessionTransfer {
    private const val BOOTSTRAP_FILE = "auth_session.json"

    fun toJson(session: AuthSessionPayload): String = JSONObject()
        .put("access_token", session.accessToken)
        .put("refresh_token", session.refreshToken)
        .put("expires_at", session.expiresAt)
        .put("user_id", session.userId)
        .put("email", session.email)
        .toString()

    fun fromJson(json: String): AuthSessionPayload = JSONObject(json).let {
        AuthSessionPayload(
            accessToken = it.getString("access_token"),
            refreshToken = it.getString("refresh_token"),
            expiresAt = it.getLong("expires_at"),
            userId = it.optString("user_id"),
            email = it.optString("email"),
        )
    }

    fun remoteBootstrapDir(userId: Int): String = "/storage/emulated/$userId/Android/data/$STORE_PACKAGE/files"

    fun remoteBootstrapPath(userId: Int): String = "${remoteBootstrapDir(userId)}/$BOOTSTRAP_FILE"
}
