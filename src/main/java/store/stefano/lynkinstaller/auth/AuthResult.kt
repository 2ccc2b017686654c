package store.stefano.lynkinstaller.auth

/** Outcome of an account call: the access token to use, or a user-facing message. */
sealed class AuthResult {
    data class Success(val accessToken: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}

/** Thrown when no valid session can be had; the user has to sign in again. */
class SessionExpiredException(message: String) : Exception(message)
