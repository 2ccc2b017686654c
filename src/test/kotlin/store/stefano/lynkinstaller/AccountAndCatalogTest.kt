/*
 * Exercises the sign-in, session storage, catalog and APK download code against an
 * AccountCatalogStandIn on loopback. Each test gets a new APK folder and a new account server
 * through StandIns.account, which also clears the stored session, so every test starts signed out.
 * New AuthManager and SecureTokenStore objects are made freely, because the session lives in the
 * token store rather than in any single object.
 */
package store.stefano.lynkinstaller

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.AccountCatalogStandIn
import store.stefano.lynkinstaller.adb.StoreApkProvider
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.store.StoreApiClient

class AccountAndCatalogTest {
    /**
     * JUnit makes one instance per test method, so both fields are built again for each test. The
     * APK folder must exist before the server that serves it is started.
     */
    private val apkDir = StandIns.apkDir()
    private val standIn = StandIns.account(apkDir)

    @AfterEach
    fun stop() = standIn.stop()

    @Test
    fun `sign in stores the session for the next start, and sign out clears it`() {
        assertTrue(AuthManager().signIn(StandIns.USER, StandIns.PASSWORD) is AuthResult.Success)
        // A fresh AuthManager can only know the session by reading it back from SecureTokenStore.
        val afterRestart = AuthManager()
        assertTrue(afterRestart.isAuthenticated())
        assertEquals(StandIns.USER, afterRestart.sessionPayload()?.email)

        afterRestart.signOut()
        assertFalse(AuthManager().isAuthenticated())
    }

    @Test
    fun `a session issued before the stand-in restarts is honoured by the next one on the same state file`() {
        val stateFile = File(Files.createTempDirectory("account-state").toFile(), "account.json")
        val users = mapOf(StandIns.USER to StandIns.PASSWORD)
        // The shared server is stopped so that its port is free again. The properties already
        // point at that port, so the next server must bind to the same one.
        standIn.stop()
        val first = AccountCatalogStandIn(standIn.port, "anon-key", users, 3600, apkDir, stateFile).start()
        AuthManager().signIn(StandIns.USER, StandIns.PASSWORD)
        first.stop()

        val second = AccountCatalogStandIn(first.port, "anon-key", users, 3600, apkDir, stateFile).start()
        try {
            // This session was issued by the first server. The second one accepts its tokens only
            // because it reloaded them from the state file.
            val issued = SecureTokenStore().session!!
            assertTrue(AuthManager().bindVin("L6T78F4E5NK123456") is AuthResult.Success)
            assertEquals("1.2.0", StoreApiClient().fetchStoreUpdateInfo()?.versionName)
            assertEquals(issued.accessToken, SecureTokenStore().accessToken)

            // expiresAt is in epoch seconds. Setting it one second in the past forces a refresh
            // that uses the refresh token issued before the restart.
            SecureTokenStore().save(issued.copy(expiresAt = System.currentTimeMillis() / 1000 - 1))
            assertTrue(AuthManager().ensureValidSession() is AuthResult.Success)
        } finally {
            second.stop()
        }
        // This instance binds port 0 and is never started. Its init reads the state file, which
        // shows that the binding was written to disk.
        val third = AccountCatalogStandIn(0, "anon-key", users, 3600, apkDir, stateFile)
        assertEquals(setOf("L6T78F4E5NK123456"), third.boundVins[StandIns.USER])
        third.stop()
    }

    @Test
    fun `a wrong password is refused with the service's code`() {
        val auth = AuthManager()
        // 400 is the status the server gives for invalid_grant on a wrong password.
        assertEquals(AuthResult.Error("Login failed (400)"), auth.signIn(StandIns.USER, "wrong"))
        assertFalse(auth.isAuthenticated())
    }

    @Test
    fun `bindVin records the VIN for the signed-in user`() {
        val auth = AuthManager()
        auth.signIn(StandIns.USER, StandIns.PASSWORD)
        // The VIN is sent in lower case. The server stores what it receives, so an upper-case
        // entry shows that bindVin normalised the VIN before sending it.
        assertTrue(auth.bindVin("l6t78f4e5nk123456") is AuthResult.Success)
        assertEquals(setOf("L6T78F4E5NK123456"), standIn.boundVins[StandIns.USER])
    }

    @Test
    fun `an expired access token is refreshed before use`() {
        val auth = AuthManager()
        auth.signIn(StandIns.USER, StandIns.PASSWORD)
        val store = SecureTokenStore()
        val expired = store.session!!.copy(expiresAt = System.currentTimeMillis() / 1000 - 1)
        store.save(expired)

        val result = auth.ensureValidSession()
        assertTrue(result is AuthResult.Success)
        assertNotEquals(expired.accessToken, (result as AuthResult.Success).accessToken)
        assertTrue(store.session!!.expiresAt > expired.expiresAt)
    }

    @Test
    fun `a 401 from the catalog refreshes the session once and retries`() {
        AuthManager().signIn(StandIns.USER, StandIns.PASSWORD)
        val store = SecureTokenStore()
        // The expiry is left as it was, so only the server's 401 for the unknown token can trigger
        // the refresh.
        store.save(store.session!!.copy(accessToken = "revoked"))

        assertEquals("1.2.0", StoreApiClient().fetchStoreUpdateInfo()?.versionName)
        assertNotEquals("revoked", store.accessToken)
    }

    @Test
    fun `the store APK downloads with progress and version`() {
        AuthManager().signIn(StandIns.USER, StandIns.PASSWORD)
        val progress = mutableListOf<Pair<Int, String?>>()
        val result = StoreApkProvider().prepare { percent, version -> progress += percent to version }

        assertTrue(result is StoreApkProvider.PrepareResult.Ready)
        val served = File(apkDir, "lynkstore-1.2.0.apk").readBytes()
        assertArrayEquals(served, (result as StoreApkProvider.PrepareResult.Ready).file.readBytes())
        // The label "1.2.0 (12)" comes from versionName and versionCode in the manifest written by
        // StandIns.apkDir.
        assertEquals(100 to "1.2.0 (12)", progress.last())
        assertTrue(progress.size > 1)
    }

    @Test
    fun `the download is refused without a session`() {
        // Nothing signs in here, and StandIns.account cleared the token store, so there is no
        // session to use.
        val result = StoreApkProvider().prepare()
        assertEquals(StoreApkProvider.PrepareResult.Error(Strings.errorSessionExpired), result)
    }
}
