/*
 * Downloads the store APK into one fixed file under the JVM temp directory and reports the outcome
 * as a PrepareResult instead of throwing. prepare asks StoreApiClient for update info to build a
 * version label, then streams the download into that file and passes each progress value to the
 * caller together with the label. Any exception, including an expired session, becomes an Error
 * carrying the exception message. The companion holds the store package name, the permission lists
 * that requestedPermissions merges, and the app ops list.
 */
package store.stefano.lynkinstaller.adb

import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.store.StoreApiClient
import java.io.File
import java.nio.file.Files

class StoreApkProvider {
    private val storeApiClient = StoreApiClient()
    /**
     * The directory is created when the provider is constructed, and every download overwrites the
     * same lynkstore.apk, so all providers in one JVM share a single file.
     */
    private val target = Files.createDirectories(File(System.getProperty("java.io.tmpdir"), "lynkinstaller").toPath())
        .resolve("lynkstore.apk").toFile()

    sealed class PrepareResult {
        data class Ready(val file: File) : PrepareResult()
        data class Error(val message: String) : PrepareResult()
    }

    fun prepare(onProgress: (progress: Int, version: String?) -> Unit = { _, _ -> }): PrepareResult {
        return try {
            val update = storeApiClient.fetchStoreUpdateInfo()
            val version = update?.let {
                val name = it.versionName.ifBlank { "?" }
                // For example, a blank versionName with versionCode 12 gives "? (12)", and a code
                // of 0 gives just the name. Null update info leaves version null for every
                // progress callback.
                if (it.versionCode > 0) "$name (${it.versionCode})" else name
            }
            storeApiClient.downloadStoreApk(target) { progress -> onProgress(progress, version) }
            // A zero-length file counts as a failure even when the download call returned without
            // throwing.
            if (target.length() <= 0) PrepareResult.Error("Downloaded store APK is empty")
            else PrepareResult.Ready(target)
        } catch (e: SessionExpiredException) {
            // Caught before the general Exception branch so that it can use its own fallback text
            // when the message is null.
            PrepareResult.Error(e.message ?: "session expired")
        } catch (e: Exception) {
            PrepareResult.Error(e.message ?: "download failed")
        }
    }

    fun requestedPermissions(apk: File): List<String> {
        // Fixed permission set; the APK itself is not inspected.
        return (FALLBACK_PERMISSIONS + EXTRA_PERMISSIONS).distinct()
    }

    companion object {
        // Package name of the store app.
        const val STORE_PACKAGE = "store.stefano.appstore"

        // Base permissions requested for the store package.
        val FALLBACK_PERMISSIONS = listOf(
            "android.permission.INTERNET",
            "android.permission.QUERY_ALL_PACKAGES",
            "android.permission.REQUEST_INSTALL_PACKAGES"
        )

        // Additional cross-user permissions requested for the store package.
        val EXTRA_PERMISSIONS = listOf(
            "android.permission.INTERACT_ACROSS_USERS",
            "android.permission.INTERACT_ACROSS_USERS_FULL"
        )

        // App ops to enable for the store package.
        val APP_OPS = listOf(
            "REQUEST_INSTALL_PACKAGES",
            "MANAGE_EXTERNAL_STORAGE",
        )
    }
}
