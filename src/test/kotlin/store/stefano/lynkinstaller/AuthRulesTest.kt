/*
 * Checks rules that need no server: how a typed VIN is normalised, the JSON and device path used
 * to hand the session to the store app, and the refusals AuthManager gives before sending any
 * request.
 */
package store.stefano.lynkinstaller

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import store.stefano.lynkinstaller.adb.VehicleVinReader
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.AuthSessionPayload
import store.stefano.lynkinstaller.auth.AuthSessionTransfer
import store.stefano.lynkinstaller.auth.SecureTokenStore

class AuthRulesTest {
    @Test
    fun `a typed VIN is trimmed and upper-cased, and refused unless it is an L6T VIN`() {
        assertEquals("L6T78F4E5NK123456", VehicleVinReader.normalize("  l6t78f4e5nk123456 "))
        // The prefix is not L6T, so the VIN is refused even though it has 17 characters.
        assertNull(VehicleVinReader.normalize("WVW78F4E5NK123456"))
        // Only 16 characters, so it is refused.
        assertNull(VehicleVinReader.normalize("L6T78F4E5NK12345"))
        // I, O and Q never appear in a VIN.
        assertNull(VehicleVinReader.normalize("L6T78F4E5NK12345O"))
    }

    @Test
    fun `the session goes to the store's folder of that Android user as JSON`() {
        val session = AuthSessionPayload("access", "refresh", 1_900_000_000, "user-1", "driver@example.com")
        val json = JSONObject(AuthSessionTransfer.toJson(session))
        assertEquals("access", json.getString("access_token"))
        assertEquals("refresh", json.getString("refresh_token"))
        assertEquals(1_900_000_000, json.getLong("expires_at"))
        assertEquals(
            "/storage/emulated/11/Android/data/store.stefano.appstore/files/auth_session.json",
            AuthSessionTransfer.remoteBootstrapPath(11),
        )
    }

    @Test
    fun `sign-in is refused without both fields, and without a configured cloud`() {
        // Without supabase.url, SupabaseConfig.isConfigured is false whatever the anon key holds.
        // The token store is cleared so that a session left by another test does not count.
        System.clearProperty("supabase.url")
        SecureTokenStore().clear()
        val auth = AuthManager()
        // The blank username is refused with errorEmptyCredentials even though the cloud is not
        // configured, so the fields are checked before the configuration.
        assertEquals(AuthResult.Error(Strings.errorEmptyCredentials), auth.signIn(" ", "secret"))
        assertEquals(AuthResult.Error(Strings.errorSupabaseNotConfigured), auth.signIn("driver@example.com", "secret"))
        assertFalse(auth.isAuthenticated())
    }
}
