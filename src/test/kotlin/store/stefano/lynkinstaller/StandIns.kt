/*
 * Writes a fake store APK as a zip whose AndroidManifest.xml entry is plain-text XML carrying the
 * package name, the versions and the permissions. It then starts AccountCatalogStandIn with two
 * users. account sets supabase.url, supabase.anon.key and store.api.url to the server's port, so
 * it has to run before the code under test sends any request.
 */
package store.stefano.lynkinstaller

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import standin.AccountCatalogStandIn
import store.stefano.lynkinstaller.auth.SecureTokenStore

/** Starts the stand-ins in stubs/ on free loopback ports and points the program's settings at them. */
object StandIns {
    const val USER = "driver@example.com"
    const val PASSWORD = "secret-1"

    fun apkDir(withLoginActivity: Boolean = true): File {
        val dir = Files.createTempDirectory("store-apk").toFile()
        // Each name becomes one uses-permission element, and they are joined with no separator.
        val permissions = listOf("INTERNET", "QUERY_ALL_PACKAGES", "REQUEST_INSTALL_PACKAGES", "INTERACT_ACROSS_USERS", "INTERACT_ACROSS_USERS_FULL")
            .joinToString("") { "<uses-permission android:name=\"android.permission.$it\"/>" }
        // Passing false leaves LoginActivity out of the manifest, which lets a test make the
        // session handover fail.
        val activity = if (withLoginActivity) "<activity android:name=\".LoginActivity\"/>" else ""
        ZipOutputStream(File(dir, "lynkstore-1.2.0.apk").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(("<manifest package=\"store.stefano.appstore\" android:versionCode=\"12\" android:versionName=\"1.2.0\">" +
                "$permissions<application>$activity</application></manifest>").toByteArray())
            // Random bytes do not compress, so the download takes several reads and reports progress.
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The fixed seed gives the same 300 000 bytes on every run.
            zip.write(Random(1).nextBytes(300_000))
        }
        return dir
    }

    fun account(apkDir: File = apkDir(), tokenLifetimeSeconds: Long = 3600): AccountCatalogStandIn {
        // Cleared before the server starts, so no session from an earlier test survives.
        SecureTokenStore().clear()
        // Port 0 lets the system pick a free port, which the three properties below then read back
        // through standIn.port.
        val standIn = AccountCatalogStandIn(0, "anon-key", mapOf(USER to PASSWORD, "passenger@example.com" to "secret-2"), tokenLifetimeSeconds, apkDir).start()
        System.setProperty("supabase.url", "http://127.0.0.1:${standIn.port}")
        System.setProperty("supabase.anon.key", "anon-key")
        System.setProperty("store.api.url", "http://127.0.0.1:${standIn.port}")
        return standIn
    }
}
