package store.stefano.lynkinstaller.auth

import java.io.File

/** Keeps the signed-in session in a file in the user's home folder that only its owner can read. */
class SecureTokenStore(
    private val file: File = File(System.getProperty("user.home"), ".lynkinstaller/session.json"),
) {
    /** The stored session, or null when there is none or it cannot be read. */
    val session: AuthSessionPayload?
        get() = try {
            if (file.isFile) AuthSessionTransfer.fromJson(file.readText()) else null
        } catch (_: Exception) {
            null
        }

    val accessToken: String? get() = session?.accessToken

    fun save(session: AuthSessionPayload) {
        file.parentFile?.mkdirs()
        file.createNewFile()
        // Owner only, set before any token is written into the file.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
        file.writeText(AuthSessionTransfer.toJson(session))
    }

    fun clear() {
        file.delete()
    }
}
